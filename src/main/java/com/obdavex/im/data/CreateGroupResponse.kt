/*
 * Carries the created group; its default is a no-argument Group instance.
 */
package com.obdavex.im.data

data class CreateGroupResponse(
    val group: Group = Group(),
)

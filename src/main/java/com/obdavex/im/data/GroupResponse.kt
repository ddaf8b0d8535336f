/*
 * Wraps a single group and falls back to an empty default Group.
 */
package com.obdavex.im.data

data class GroupResponse(
    val group: Group = Group()
)

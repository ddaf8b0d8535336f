/*
 * Links a user to a role in a group, which defaults to "member" when not given.
 */
package com.obdavex.im.data

data class GroupMember(
    val user: User = User(),
    val role: String = "member",
    val joinedAt: String? = null
)

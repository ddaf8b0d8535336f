/*
 * Describes a group, its members and the caller's role, with every field defaulted.
 */
package com.obdavex.im.data

data class Group(
    val id: String = "",
    val name: String = "",
    val ownerId: String = "",
    val createdAt: String? = null,
    val memberCount: Int = 0,
    val members: List<GroupMember> = emptyList(),
    val myRole: String? = null
)

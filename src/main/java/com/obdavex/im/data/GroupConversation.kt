/*
 * Pairs a group with its latest message, unread count and read position.
 */
package com.obdavex.im.data

data class GroupConversation(
    val group: Group = Group(),
    val lastMessage: Message? = null,
    val unread: Int = 0,
    val readUpTo: Long = 0
)

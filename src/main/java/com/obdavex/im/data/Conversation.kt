/*
 * Summarizes one peer chat; every field defaults, so it builds without arguments.
 */
package com.obdavex.im.data

data class Conversation(
    val peer: User = User(),
    val lastMessage: Message? = null,
    val unread: Int = 0,
    val readUpTo: Long = 0L,
)

/*
 * Holds a page of messages with hasMore and readUpTo, defaulting to empty, false and zero.
 */
package com.obdavex.im.data

data class MessagesResponse(
    val messages: List<Message> = emptyList(),
    val hasMore: Boolean = false,
    val readUpTo: Long = 0L
)

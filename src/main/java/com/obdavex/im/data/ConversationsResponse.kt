/*
 * Wraps the conversation list with an unread notification count; both default empty.
 */
package com.obdavex.im.data

data class ConversationsResponse(
    val conversations: List<Conversation> = emptyList(),
    val unreadNotifications: Int = 0,
)

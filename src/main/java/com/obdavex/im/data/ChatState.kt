/*
 * Immutable snapshot of one chat's message list plus its loading, paging, sending and error flags.
 */
package com.obdavex.im.data

data class ChatState(
    val messages: List<Message> = emptyList(),
    val loading: Boolean = false,
    val loadingOlder: Boolean = false,
    val hasMore: Boolean = false,
    val sending: Boolean = false,
    val error: String? = null,
)

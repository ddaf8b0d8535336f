/*
 * Holds one chat message, direct or group. Every field has a default, so missing values become
 * zero, empty strings, null or false, and type falls back to text.
 */
package com.obdavex.im.data

data class Message(
    val id: Long = 0,
    val fromUserId: String = "",
    val toUserId: String = "",
    val groupId: String? = null,
    val fromUser: User? = null,
    val quote: QuoteInfo? = null,
    val type: String = "text",
    val text: String = "",
    val media: MediaInfo? = null,
    val sentAt: String = "",
    val clientId: String? = null,
    val recalled: Boolean = false,
    val recalledAt: String? = null
)

/*
 * Describes a quoted message: its sender, a type defaulting to "text", its text and a recalled
 * flag.
 */
package com.obdavex.im.data

data class QuoteInfo(
    val id: Long = 0,
    val fromUserId: String = "",
    val type: String = "text",
    val text: String = "",
    val recalled: Boolean = false,
)

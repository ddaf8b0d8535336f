/*
 * Wraps one optional message; being private, it is visible only in this file.
 */
package com.obdavex.im.data

private data class MessageEnvelope(
    val message: Message? = null
)

/*
 * Wraps one optional message; the repository reads stream payloads into it.
 */
package com.obdavex.im.data

internal data class MessageEnvelope(
    val message: Message? = null
)

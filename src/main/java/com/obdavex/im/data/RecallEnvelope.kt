/*
 * A wrapper around an optional Message, null by default, read from a recall event.
 */
package com.obdavex.im.data

internal data class RecallEnvelope(val message: Message? = null)

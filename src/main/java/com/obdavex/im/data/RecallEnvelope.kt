/*
 * A private wrapper around an optional Message, null by default, and visible only inside this
 * file.
 */
package com.obdavex.im.data

private data class RecallEnvelope(val message: Message? = null)

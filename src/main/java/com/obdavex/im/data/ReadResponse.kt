/*
 * Carries three counters (readUpTo, updated and unread), all of which default to zero.
 */
package com.obdavex.im.data

data class ReadResponse(
    val readUpTo: Long = 0,
    val updated: Int = 0,
    val unread: Int = 0,
)

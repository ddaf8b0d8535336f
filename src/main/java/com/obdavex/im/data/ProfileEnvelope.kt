/*
 * Wraps one optional user, null by default; being private, it is visible only in this file.
 */
package com.obdavex.im.data

private data class ProfileEnvelope(
    val user: User? = null
)

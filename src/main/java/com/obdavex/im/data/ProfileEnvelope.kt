/*
 * Wraps one optional user, null by default; the repository reads stream payloads into it.
 */
package com.obdavex.im.data

internal data class ProfileEnvelope(
    val user: User? = null
)

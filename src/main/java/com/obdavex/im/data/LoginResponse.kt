/*
 * Defaults allow construction with blank token, no expiry, no user.
 */
package com.obdavex.im.data

data class LoginResponse(
    val token: String = "",
    val expiresAt: String? = null,
    val user: User? = null,
)

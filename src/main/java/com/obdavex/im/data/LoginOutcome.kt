/*
 * Bundles a login response with a server URL string.
 */
package com.obdavex.im.data

data class LoginOutcome(
    val serverUrl: String,
    val response: LoginResponse,
)

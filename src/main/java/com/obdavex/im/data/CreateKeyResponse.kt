/*
 * Returns a created key, which may be null, alongside its token string.
 */
package com.obdavex.im.data

data class CreateKeyResponse(
    val key: ApiKey? = null,
    val token: String = "",
)

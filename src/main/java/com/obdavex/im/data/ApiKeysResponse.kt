/*
 * Wraps a list of API keys, which defaults to empty when none are supplied.
 */
package com.obdavex.im.data

data class ApiKeysResponse(
    val keys: List<ApiKey> = emptyList()
)

/*
 * Describes one API key by id, name and prefix; lastUsedAt may be null.
 */
package com.obdavex.im.data

data class ApiKey(
    val id: String = "",
    val name: String = "",
    val prefix: String = "",
    val createdAt: String = "",
    val lastUsedAt: String? = null
)

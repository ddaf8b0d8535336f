/*
 * Exception that carries a numeric status alongside its message and optional cause.
 */
package com.obdavex.im.data

class ApiException(
    val status: Int,
    override val message: String,
    cause: Throwable? = null
) : Exception(message, cause)

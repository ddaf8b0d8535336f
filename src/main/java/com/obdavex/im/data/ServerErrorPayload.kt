/*
 * Wraps an optional ServerError, which is null by default.
 */
package com.obdavex.im.data

data class ServerErrorPayload(val error: ServerError? = null)

/*
 * Pairs an error code with its message text; both default to blank text.
 */
package com.obdavex.im.data

data class ServerError(val code: String = "", val message: String = "")

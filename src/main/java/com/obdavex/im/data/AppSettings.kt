/*
 * Holds server connection and account settings, with every field defaulting to empty or false.
 */
package com.obdavex.im.data

data class AppSettings(
    val serverUrl: String = "",
    val token: String = "",
    val userId: String = "",
    val username: String = "",
    val displayName: String = "",
    val allowCleartext: Boolean = false
) {
    /**
     * True only when both token and server URL contain non-whitespace text.
     */
    val isLoggedIn: Boolean get() = token.isNotBlank() && serverUrl.isNotBlank()
}

/*
 * Describes one account as the server sends it; avatarUrl is a server path or null.
 */
package com.obdavex.im.data

data class User(
    val id: String = "",
    val username: String = "",
    val displayName: String = "",
    val avatarUrl: String? = null,
) {
    /** The name to show: the display name, or the username when none is set. */
    val name: String get() = displayName.ifBlank { username }
}

/*
 * Reports a friend action's outcome; friend and request stay null unless supplied.
 */
package com.obdavex.im.data

data class FriendActionResponse(
    val ok: Boolean = false,
    val autoAccepted: Boolean = false,
    val friend: User? = null,
    val request: FriendRequest? = null,
)

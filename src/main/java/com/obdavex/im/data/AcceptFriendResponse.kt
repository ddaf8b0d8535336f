/*
 * Result of accepting a friend request; missing fields default to false and null.
 */
package com.obdavex.im.data

data class AcceptFriendResponse(
    val ok: Boolean = false,
    val friend: User? = null
)

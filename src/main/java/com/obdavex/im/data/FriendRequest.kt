/*
 * Describes one friend request; direction defaults to incoming, status to pending, acceptedAt
 * null.
 */
package com.obdavex.im.data

data class FriendRequest(
    val id: String = "",
    val user: User = User(),
    val direction: String = "incoming",
    val status: String = "pending",
    val createdAt: String = "",
    val acceptedAt: String? = null,
)

/*
 * Splits friend requests into incoming and outgoing lists, each empty by default.
 */
package com.obdavex.im.data

data class FriendRequestsResponse(
    val incoming: List<FriendRequest> = emptyList(),
    val outgoing: List<FriendRequest> = emptyList(),
)

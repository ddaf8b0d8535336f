/*
 * Pairs an optional found user with a relation defaulting to "none" and an optional requestId.
 */
package com.obdavex.im.data

data class SearchUserResponse(
    val user: User? = null,
    val relation: String = "none",
    val requestId: String? = null,
)

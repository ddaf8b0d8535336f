/*
 * Pairs a user with media info; both default to null when absent.
 */
package com.obdavex.im.data

data class AvatarResponse(
    val user: User? = null,
    val media: MediaInfo? = null
)

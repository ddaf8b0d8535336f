/*
 * Defaults give no user, zero unread count and no storage.
 */
package com.obdavex.im.data

data class MeResponse(
    val user: User? = null,
    val unreadNotifications: Int = 0,
    val storage: StorageInfo? = null,
)

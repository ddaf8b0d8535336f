/*
 * Lists push notifications with an unread count, defaulting to an empty list and zero.
 */
package com.obdavex.im.data

data class NotificationsResponse(
    val notifications: List<PushNotification> = emptyList(),
    val unread: Int = 0
)

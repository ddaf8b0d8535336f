/*
 * Wraps one optional push notification that is null when absent.
 */
package com.obdavex.im.data

internal data class NotificationEnvelope(
    val notification: PushNotification? = null
)

/*
 * Wraps one optional push notification that is null when absent; visible only in this file.
 */
package com.obdavex.im.data

private data class NotificationEnvelope(
    val notification: PushNotification? = null
)

/*
 * Holds one push notification; every field has a default, with level "info" and readAt null.
 */
package com.obdavex.im.data

data class PushNotification(
    val id: String = "",
    val title: String = "",
    val body: String = "",
    val level: String = "info",
    val createdAt: String = "",
    val readAt: String? = null,
)

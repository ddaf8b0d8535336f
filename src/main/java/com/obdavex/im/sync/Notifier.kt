/*
 * Posts the app's system notifications on three channels: messages (direct, group and friend
 * events), pushes, and the ongoing notification of the message service. Each tap opens MainActivity
 * with the peer, group or tab to show.
 */
package com.obdavex.im.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.obdavex.im.MainActivity
import com.obdavex.im.R
import com.obdavex.im.data.Message
import com.obdavex.im.data.PushNotification
import com.obdavex.im.ui.messagePreview

/**
 * Builds and posts the app's notifications from one Context. The channel ids used here are
 * registered by createChannels in the companion object, and the builders below name those ids.
 */
class Notifier(private val context: Context) {
    /**
     * getSystemService by class returns null when the service is missing, so the !! makes
     * construction fail at once rather than at the first post.
     */
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    /**
     * Only builds the notification and returns it; posting is up to the caller. It is ongoing, so
     * the user cannot swipe it away. A blank text falls back to a fixed connection line, and a tap
     * opens the conversations tab.
     */
    fun serviceNotification(text: String): Notification =
        NotificationCompat.Builder(context, SERVICE_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text.ifBlank { "正在保持与服务器的连接" })
            .setOngoing(true)
            .setContentIntent(open(MainActivity.EXTRA_TAB, "conversations"))
            .build()

    /**
     * The key is built from the sender id, so each peer has one slot that a newer message
     * replaces. A tap opens the chat with that peer.
     */
    fun notifyMessage(message: Message, senderName: String) =
        post(MESSAGE_CHANNEL, "peer:${message.fromUserId}", senderName, messagePreview(message), open(MainActivity.EXTRA_PEER_ID, message.fromUserId))

    fun notifyGroupMessage(message: Message, groupName: String, senderName: String) {
        // A message without a groupId is dropped quietly, because neither the key nor the tap
        // target could be built without it.
        val groupId = message.groupId ?: return
        // The "group:" prefix keeps group slots apart from peer slots that might share the same
        // id. The title is the group, and the text is "sender: preview".
        post(MESSAGE_CHANNEL, "group:$groupId", groupName, "$senderName: ${messagePreview(message)}", open(MainActivity.EXTRA_GROUP_ID, groupId))
    }

    /**
     * Each push id gets its own slot, so different pushes stack and a push posted again with the
     * same id replaces itself. A tap opens the notifications tab.
     */
    fun notifyPush(notification: PushNotification) =
        post(PUSH_CHANNEL, "push:${notification.id}", notification.title, notification.body, open(MainActivity.EXTRA_TAB, "notifications"))

    /**
     * The text itself is the key, so only identical texts replace one another. A tap opens the
     * contacts tab.
     */
    fun notifyFriend(text: String) = post(MESSAGE_CHANNEL, "friend:$text", "好友", text, open(MainActivity.EXTRA_TAB, "contacts"))

    /** One notification per key: a newer message from the same chat replaces the older one. */
    private fun post(channel: String, key: String, title: String, text: String, tap: PendingIntent) {
        // Auto-cancel removes the notification once it is tapped. The key's hashCode below is the
        // notification id, so the same key always hits the same slot.
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        // Without the notification permission the system refuses; there is nothing else to do then.
        try { manager.notify(key.hashCode(), notification) } catch (_: SecurityException) {}
    }

    /** A tap re-delivers MainActivity's intent with one extra; the request code keeps targets apart. */
    private fun open(extra: String, value: String): PendingIntent {
        // SINGLE_TOP with CLEAR_TOP clears the activities above MainActivity. If MainActivity is
        // then on top, it gets the intent through onNewIntent instead of being created again.
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(extra, value)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // PendingIntents that differ only in their extras count as the same one, and
        // FLAG_UPDATE_CURRENT would then overwrite the extras. A request code per "extra:value"
        // keeps the taps for peer A and peer B apart. Android 12 and later require a mutability
        // flag, which FLAG_IMMUTABLE supplies.
        return PendingIntent.getActivity(context, "$extra:$value".hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * These channel ids are shared by the instance builders and by createChannels.
     */
    companion object {
        const val MESSAGE_CHANNEL = "messages"
        const val PUSH_CHANNEL = "push"
        const val SERVICE_CHANNEL = "service"

        /**
         * Registering channels whose ids already exist is allowed. The platform then updates their
         * name and description but keeps any importance the user has changed.
         */
        fun createChannels(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            // Messages are HIGH so they can appear as heads-up. Pushes are DEFAULT. The service
            // channel is MIN, so its ongoing notification stays silent and collapsed.
            manager.createNotificationChannels(listOf(
                channel(context, MESSAGE_CHANNEL, R.string.message_channel, R.string.message_channel_desc, NotificationManager.IMPORTANCE_HIGH),
                channel(context, PUSH_CHANNEL, R.string.push_channel, R.string.push_channel_desc, NotificationManager.IMPORTANCE_DEFAULT),
                channel(context, SERVICE_CHANNEL, R.string.service_channel, R.string.service_channel_desc, NotificationManager.IMPORTANCE_MIN),
            ))
        }

        /**
         * The name and description are resolved from string resources, so they follow the device
         * language at the time of creation.
         */
        private fun channel(context: Context, id: String, name: Int, description: Int, importance: Int) =
            NotificationChannel(id, context.getString(name), importance).apply { this.description = context.getString(description) }
    }
}

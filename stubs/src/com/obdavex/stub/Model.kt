// Stand-in for the real chat server, for development and tests: the in-memory records it keeps and
// the JSON shapes it sends (field names as in the app's data classes, com.obdavex.im.data).
package com.obdavex.stub

import java.time.Instant
import java.time.temporal.ChronoUnit

internal fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

// ---- JSON shapes ----

internal data class UserJson(val id: String, val username: String, val displayName: String, val avatarUrl: String?)

internal data class MediaJson(
    val id: String, val kind: String, val filename: String, val mime: String, val size: Long,
    val duration: Int, val width: Int, val height: Int, val url: String, val downloadUrl: String,
)

internal data class QuoteJson(val id: Long, val fromUserId: String, val type: String, val text: String, val recalled: Boolean)

internal data class MessageJson(
    val id: Long, val fromUserId: String, val toUserId: String, val groupId: String?, val fromUser: UserJson?,
    val quote: QuoteJson?, val type: String, val text: String, val media: MediaJson?, val sentAt: String,
    val clientId: String?, val recalled: Boolean, val recalledAt: String?,
)

internal data class FriendRequestJson(
    val id: String, val user: UserJson, val direction: String, val status: String, val createdAt: String, val acceptedAt: String?,
)

internal data class GroupMemberJson(val user: UserJson, val role: String, val joinedAt: String)

internal data class GroupJson(
    val id: String, val name: String, val ownerId: String, val createdAt: String, val memberCount: Int,
    val members: List<GroupMemberJson>, val myRole: String?,
)

internal data class NotificationJson(val id: String, val title: String, val body: String, val level: String, val createdAt: String, val readAt: String?)

internal data class KeyJson(val id: String, val name: String, val prefix: String, val createdAt: String, val lastUsedAt: String?)

// ---- stored records ----

internal class Account(val id: String, val username: String, var password: String) {
    var displayName = username
    var avatarUrl: String? = null
    fun json() = UserJson(id, username, displayName, avatarUrl)
}

internal class Session(val userId: String, val expiresAt: Instant)

internal class Media(
    val id: String, val ownerId: String, val kind: String, val filename: String, val mime: String,
    val duration: Int, val width: Int, val height: Int, val bytes: ByteArray,
) {
    fun json() = MediaJson(id, kind, filename, mime, bytes.size.toLong(), duration, width, height, "/api/media/$id", "/api/media/$id?download=1")
}

/** A direct message has toUserId set and groupId null; a group message has groupId set and toUserId "". */
internal class Msg(
    val id: Long, val fromUserId: String, val toUserId: String, val groupId: String?, val quoteId: Long?,
    val type: String, var text: String, var media: Media?, val sentAt: Instant, val clientId: String?,
) {
    var recalledAt: Instant? = null
}

internal class FriendReq(val id: String, val fromId: String, val toId: String, val createdAt: Instant) {
    var status = "pending"
    var acceptedAt: Instant? = null
}

internal class Group(val id: String, val name: String, var ownerId: String, val createdAt: Instant) {
    val members = LinkedHashMap<String, Instant>() // user id -> joined at, in joining order
}

internal class Notice(val id: String, val title: String, val body: String, val level: String, val createdAt: Instant) {
    var readAt: Instant? = null
    fun json() = NotificationJson(id, title, body, level, createdAt.toString(), readAt?.toString())
}

internal class Key(val id: String, val ownerId: String, val name: String, val prefix: String, val tokenHash: String, val createdAt: Instant) {
    var lastUsedAt: Instant? = null
    fun json() = KeyJson(id, name, prefix, createdAt.toString(), lastUsedAt?.toString())
}

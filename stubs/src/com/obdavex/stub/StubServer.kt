// Stand-in for the real chat server, for development and tests: answers the app's ApiClient calls and
// serves its event stream, all in memory.
package com.obdavex.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private class ApiError(val status: Int, val code: String, override val message: String) : Exception(message)

private fun badRequest(message: String) = ApiError(400, "bad_request", message)
private fun forbidden(code: String, message: String) = ApiError(403, code, message)
private fun notFound(message: String) = ApiError(404, "not_found", message)

// Records; @Transient fields are never sent. Timestamps are kept as ISO-8601 text.
private fun now(days: Long = 0) = Instant.now().plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MILLIS).toString()

private class Account(val id: String, val username: String, @Transient var password: String) {
    var displayName = username
    var avatarUrl: String? = null
}

private class Media(
    val id: String, @Transient val ownerId: String, val kind: String, val filename: String, val mime: String,
    val duration: Int, val width: Int, val height: Int, @Transient val bytes: ByteArray,
) {
    val size = bytes.size.toLong()
    val url = "/api/media/$id"
    val downloadUrl = "$url?download=1"
}

/** Direct: toUserId set, groupId null. Group: groupId set, toUserId "". */
private class Msg(
    val id: Long, val fromUserId: String, val toUserId: String, val groupId: String?, val quoteId: Long?,
    val type: String, var text: String, var media: Media?, val sentAt: String, val clientId: String?,
) {
    var recalledAt: String? = null
}

private class FriendReq(val id: String, val fromId: String, val toId: String, val createdAt: String) {
    var status = "pending"
    var acceptedAt: String? = null
}

private class Group(val id: String, val name: String, var ownerId: String, val createdAt: String) {
    val members = LinkedHashMap<String, String>() // user id -> joined at
}

private class Notice(val id: String, val title: String, val body: String, val level: String, val createdAt: String) {
    var readAt: String? = null
}

private class Key(val id: String, @Transient val ownerId: String, val name: String, val prefix: String, @Transient val tokenHash: String, val createdAt: String) {
    var lastUsedAt: String? = null
}

private fun decode(text: String) = URLDecoder.decode(text, Charsets.UTF_8)

private class Req(val ex: HttpExchange) {
    val path = ex.requestURI.path.trim('/').split('/')
    val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
    val body: ByteArray = ex.requestBody.readBytes()
    var ids = emptyList<String>()

    /** Matches "METHOD path", "*" matching any segment; those go to [ids]. */
    fun on(pattern: String): Boolean {
        val (m, p) = pattern.split(' ')
        val parts = p.trim('/').split('/')
        if (m != ex.requestMethod || parts.size != path.size || parts.indices.any { parts[it] != "*" && parts[it] != path[it] }) return false
        ids = path.filterIndexed { i, _ -> parts[i] == "*" }
        return true
    }

    fun json(): JsonObject = if (body.isEmpty()) JsonObject() else JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
    fun bearer() = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
    fun int(name: String, default: Int = 0) = query[name]?.toIntOrNull() ?: default
}

private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString
private fun JsonObject.required(name: String, message: String) = str(name)?.trim()?.takeIf { it.isNotEmpty() } ?: throw badRequest(message)
private fun JsonObject.strings(name: String): List<String> = get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()

class StubServer(port: Int = 0, accounts: List<Pair<String, String>>) {
    private val requestedPort = port
    private val gson = GsonBuilder().serializeNulls().create()
    private val lock = Any()

    // All state below is guarded by `lock`.
    private var lastId = 0L
    private var lastMessageId = 0L
    private val users = LinkedHashMap<String, Account>()
    private val sessions = HashMap<String, String>() // token -> user id
    private val friendships = HashSet<String>()
    private val requests = LinkedHashMap<String, FriendReq>()
    private val messages = ArrayList<Msg>() // ascending by id
    private val groups = LinkedHashMap<String, Group>()
    private val readMarks = HashMap<String, Long>() // "userId|chat key" -> read up to
    private val media = HashMap<String, Media>()
    private val notices = HashMap<String, ArrayList<Notice>>() // user id -> oldest first
    private val keys = LinkedHashMap<String, Key>()

    private val streams = CopyOnWriteArrayList<EventStream>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: requestedPort
    val url: String get() = "http://127.0.0.1:$port"

    init {
        for ((name, password) in accounts) Account(nextId("u"), name, password).let { users[it.id] = it }
    }

    fun start(): StubServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        pool = Executors.newCachedThreadPool().also { http.executor = it }
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        return this
    }

    fun stop() {
        streams.forEach { it.done.countDown() }
        server?.stop(0)
        pool?.shutdownNow()
    }

    private val ok = mapOf("ok" to true)
    private val empty = emptyMap<String, Any>()
    private fun nextId(prefix: String) = "$prefix${++lastId}"
    private fun randomToken() = UUID.randomUUID().toString()
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun handle(ex: HttpExchange) {
        try {
            val req = Req(ex)
            if (req.on("GET /api/events")) return events(req)
            val result = synchronized(lock) { route(req) }
            if (result is Media) send(ex, 200, result.bytes, result.mime) else send(ex, 200, result)
        } catch (e: Exception) {
            if (e !is ApiError) e.printStackTrace()
            sendError(ex, e as? ApiError ?: ApiError(500, "internal", "服务器内部错误"))
        } finally {
            ex.close()
        }
    }

    private fun sendError(ex: HttpExchange, e: ApiError) = send(ex, e.status, mapOf("error" to mapOf("code" to e.code, "message" to e.message)))

    private fun send(ex: HttpExchange, status: Int, body: Any, type: String = "application/json; charset=utf-8") {
        val bytes = body as? ByteArray ?: gson.toJson(body).toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        try {
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        } catch (_: IOException) { // client went away
        }
    }

    private fun route(r: Req): Any {
        if (r.on("POST /api/auth/login")) return login(r)
        if (r.on("GET /api/meta")) return meta
        if (r.on("POST /api/notifications")) return pushNotification(r)
        val me = authenticate(r)
        return when {
            r.on("POST /api/auth/logout") -> logout(r)
            r.on("GET /api/me") -> meResponse(me)
            r.on("PATCH /api/me/profile") -> updateProfile(me, r)
            r.on("POST /api/me/password") -> changePassword(me, r)
            r.on("POST /api/me/avatar") -> uploadAvatar(me, r)
            r.on("GET /api/users") -> mapOf("users" to friendsOf(me.id))
            r.on("GET /api/users/search") -> searchUser(me, r)
            r.on("GET /api/friends/requests") -> friendRequests(me)
            r.on("POST /api/friends/requests") -> requestFriend(me, r)
            r.on("POST /api/friends/requests/*/accept") -> answerRequest(me, r.ids[0], true)
            r.on("POST /api/friends/requests/*/decline") -> answerRequest(me, r.ids[0], false)
            r.on("DELETE /api/friends/*") -> removeFriend(me, r.ids[0])
            r.on("GET /api/conversations") -> conversations(me)
            r.on("POST /api/conversations/*/read") -> markRead(me, directChat(me, userOr404(r.ids[0]).id))
            r.on("GET /api/messages") -> page(me, directChat(me, userOr404(r.query["peer"].orEmpty()).id), r)
            r.on("POST /api/messages") -> r.json().let { post(me, friendTarget(me, it), null, it) }
            r.on("POST /api/messages/*/forward") -> forward(me, r.ids[0], r.json())
            r.on("POST /api/messages/*/recall") -> recall(me, r.ids[0])
            r.on("GET /api/groups") -> groupsResponse(me)
            r.on("POST /api/groups") -> addMembers(me, Group(nextId("g"), r.json().required("name", "群名称不能为空"), me.id, now()), r, "created")
            r.on("GET /api/groups/*/messages") -> page(me, groupChat(memberGroup(me, r.ids[0])), r)
            r.on("POST /api/groups/*/messages") -> post(me, "", memberGroup(me, r.ids[0]), r.json())
            r.on("POST /api/groups/*/read") -> markRead(me, groupChat(memberGroup(me, r.ids[0])))
            r.on("POST /api/groups/*/members") -> addMembers(me, memberGroup(me, r.ids[0]), r, "members")
            r.on("DELETE /api/groups/*/members/*") -> removeMember(me, r.ids[0], r.ids[1])
            r.on("DELETE /api/groups/*") -> dropMember(memberGroup(me, r.ids[0]), me.id, "left")
            r.on("POST /api/media") -> mapOf("media" to storeMedia(me, r, r.query["kind"] ?: "file"))
            r.on("GET /api/media/*") -> media[r.ids[0]] ?: throw notFound("文件不存在")
            r.on("GET /api/notifications") -> notificationsResponse(me, r)
            r.on("POST /api/notifications/read") -> markNotificationsRead(me, r)
            r.on("GET /api/keys") -> mapOf("keys" to keys.values.filter { it.ownerId == me.id })
            r.on("POST /api/keys") -> createKey(me, r)
            r.on("DELETE /api/keys/*") -> revokeKey(me, r.ids[0])
            else -> throw notFound("接口不存在")
        }
    }

    private class EventStream(val token: String, val userId: String, val ex: HttpExchange) {
        val done = CountDownLatch(1)

        fun write(text: String) = synchronized(this) {
            if (done.count > 0) try {
                ex.responseBody.write(text.toByteArray())
                ex.responseBody.flush()
            } catch (_: IOException) {
                done.countDown()
            }
        }
    }

    private fun events(r: Req) {
        val ex = r.ex
        // Opened and greeted under the lock, so "ready" comes before any event.
        val stream = synchronized(lock) {
            val userId = authenticate(r).id
            ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
            ex.sendResponseHeaders(200, 0)
            EventStream(r.bearer()!!, userId, ex).also { streams += it; it.write("event: ready\ndata: {}\n\n") }
        }
        runCatching { stream.done.await() }
        streams -= stream
        synchronized(stream) { ex.close() }
    }

    /** Called under `lock`, so events keep their order. */
    private fun emit(userIds: Collection<String>, event: String, payload: Any) {
        val text = "event: $event\ndata: ${gson.toJson(payload)}\n\n"
        streams.filter { it.userId in userIds }.forEach { it.write(text) }
    }

    private fun authenticate(r: Req): Account =
        r.bearer()?.let { sessions[it] }?.let { users.getValue(it) } ?: throw ApiError(401, "unauthorized", "登录已失效，请重新登录")

    private fun userOr404(id: String) = users[id] ?: throw notFound("用户不存在")
    private fun userNamed(username: String?) = users.values.find { it.username == username?.trim() } ?: throw notFound("用户不存在")

    private fun login(r: Req): Any {
        val j = r.json()
        val account = users.values.find { it.username == j.str("username")?.trim() && it.password == j.str("password") }
            ?: throw ApiError(401, "invalid_credentials", "用户名或密码错误")
        val token = randomToken()
        sessions[token] = account.id
        return mapOf("token" to token, "expiresAt" to now(30), "user" to account)
    }

    private val meta = mapOf(
        "name" to "obdavex-stub", "version" to "1.3.4",
        "features" to listOf("friends", "groups", "media", "voice", "recall", "forward", "quote", "avatar", "notifications", "apiKeys", "events")
            .associateWith { true },
    )

    private fun logout(r: Req): Any {
        val token = r.bearer()!!
        sessions.remove(token)
        streams.filter { it.token == token }.forEach { it.done.countDown() }
        return empty
    }

    private fun meResponse(me: Account): Any {
        val mine = media.values.filter { it.ownerId == me.id }
        val storage = mapOf("usedBytes" to mine.sumOf { it.size }, "quotaBytes" to (1L shl 30), "fileCount" to mine.size)
        return mapOf("user" to me, "unreadNotifications" to unreadNotifications(me.id), "storage" to storage)
    }

    private fun updateProfile(me: Account, r: Req): Any {
        me.displayName = r.json().required("displayName", "昵称不能为空")
        emitProfile(me)
        return mapOf("user" to me)
    }

    private fun emitProfile(me: Account) = emit(friendsOf(me.id).map { it.id } + me.id, "profile", mapOf("user" to me))

    private fun changePassword(me: Account, r: Req): Any {
        val j = r.json()
        if (j.str("oldPassword") != me.password) throw ApiError(400, "wrong_password", "原密码不正确")
        me.password = j.str("newPassword").orEmpty()
        return empty
    }

    private fun uploadAvatar(me: Account, r: Req): Any {
        val m = storeMedia(me, r, "image")
        me.avatarUrl = m.url
        emitProfile(me)
        return mapOf("user" to me, "media" to m)
    }

    private fun pairKey(a: String, b: String) = if (a < b) "$a|$b" else "$b|$a"
    private fun areFriends(a: String, b: String) = pairKey(a, b) in friendships
    private fun friendsOf(id: String) = users.values.filter { it.id != id && areFriends(id, it.id) }
    private fun pending(from: String, to: String) = requests.values.find { it.fromId == from && it.toId == to }

    private fun requestJson(q: FriendReq, viewer: String): Any {
        val outgoing = q.fromId == viewer
        return mapOf(
            "id" to q.id, "user" to users[if (outgoing) q.toId else q.fromId], "direction" to (if (outgoing) "outgoing" else "incoming"),
            "status" to q.status, "createdAt" to q.createdAt, "acceptedAt" to q.acceptedAt,
        )
    }

    private fun searchUser(me: Account, r: Req): Any {
        val user = userNamed(r.query["username"])
        val outgoing = pending(me.id, user.id)
        val incoming = pending(user.id, me.id)
        val relation = if (user.id == me.id) "self" else if (areFriends(me.id, user.id)) "friend"
            else if (outgoing != null) "outgoing" else if (incoming != null) "incoming" else "none"
        return mapOf("user" to user, "relation" to relation, "requestId" to (outgoing ?: incoming)?.id)
    }

    private fun friendRequests(me: Account) = mapOf(
        "incoming" to requests.values.filter { it.toId == me.id }.map { requestJson(it, me.id) },
        "outgoing" to requests.values.filter { it.fromId == me.id }.map { requestJson(it, me.id) },
    )

    /** Accepted at once when the other asked first. */
    private fun requestFriend(me: Account, r: Req): Any {
        val other = userNamed(r.json().str("username"))
        if (other.id == me.id) throw badRequest("不能添加自己为好友")
        val theirs = pending(other.id, me.id)?.also { befriend(it) }
        val q = theirs ?: pending(me.id, other.id) ?: FriendReq(nextId("r"), me.id, other.id, now()).also {
            requests[it.id] = it
            emit(listOf(other.id), "friend", mapOf("action" to "request", "user" to me))
        }
        return mapOf("ok" to true, "autoAccepted" to (theirs != null), "friend" to theirs?.let { other }, "request" to requestJson(q, me.id))
    }

    /** Tells [a] about [b] and [b] about [a]. */
    private fun emitFriend(action: String, a: Account, b: Account) {
        emit(listOf(a.id), "friend", mapOf("action" to action, "user" to b))
        emit(listOf(b.id), "friend", mapOf("action" to action, "user" to a))
    }

    private fun befriend(q: FriendReq) {
        requests.remove(q.id)
        q.status = "accepted"
        q.acceptedAt = now()
        friendships += pairKey(q.fromId, q.toId)
        emitFriend("accepted", users.getValue(q.fromId), users.getValue(q.toId))
    }

    private fun answerRequest(me: Account, id: String, accept: Boolean): Any {
        val q = requests[id]?.takeIf { it.toId == me.id } ?: throw notFound("好友申请不存在")
        if (accept) {
            befriend(q)
            return mapOf("ok" to true, "friend" to users[q.fromId])
        }
        requests.remove(id)
        emit(listOf(q.fromId), "friend", mapOf("action" to "declined", "user" to me))
        return ok
    }

    private fun removeFriend(me: Account, userId: String): Any {
        val other = userOr404(userId)
        if (!friendships.remove(pairKey(me.id, other.id))) throw notFound("对方不是你的好友")
        emitFriend("removed", me, other)
        return ok
    }

    /** A chat: its read-mark key and its messages. */
    private fun directChat(me: Account, peerId: String) = "d:$peerId" to
        messages.filter { it.groupId == null && setOf(it.fromUserId, it.toUserId) == setOf(me.id, peerId) }
    private fun groupChat(g: Group) = "g:${g.id}" to messages.filter { it.groupId == g.id }
    private fun findMessage(id: Long) = messages.binarySearchBy(id) { it.id }.takeIf { it >= 0 }?.let { messages[it] }
    private fun visibleMessage(me: Account, id: String) = id.toLongOrNull()?.let { findMessage(it) }?.takeIf { me.id in audience(it) } ?: throw notFound("消息不存在")

    private fun readUpTo(me: Account, key: String) = readMarks["${me.id}|$key"] ?: 0L
    private fun unread(me: Account, list: List<Msg>, upTo: Long) = list.count { it.id > upTo && it.fromUserId != me.id && it.recalledAt == null }

    private fun audience(m: Msg) =
        if (m.groupId != null) groups[m.groupId]?.members?.keys.orEmpty() else listOf(m.fromUserId, m.toUserId)

    private fun msgJson(m: Msg) = mapOf(
        "id" to m.id, "fromUserId" to m.fromUserId, "toUserId" to m.toUserId, "groupId" to m.groupId, "fromUser" to users[m.fromUserId],
        "quote" to m.quoteId?.let { findMessage(it) }
            ?.let { mapOf("id" to it.id, "fromUserId" to it.fromUserId, "type" to it.type, "text" to it.text, "recalled" to (it.recalledAt != null)) },
        "type" to m.type, "text" to m.text, "media" to m.media, "sentAt" to m.sentAt, "clientId" to m.clientId,
        "recalled" to (m.recalledAt != null), "recalledAt" to m.recalledAt,
    )

    private fun page(me: Account, chat: Pair<String, List<Msg>>, r: Req): Any {
        val before = r.query["before"]?.toLongOrNull()
        val older = chat.second.filter { before == null || it.id < before }
        val limit = r.int("limit", 50)
        return mapOf("messages" to older.takeLast(limit).map { msgJson(it) }, "hasMore" to (older.size > limit), "readUpTo" to readUpTo(me, chat.first))
    }

    private fun markRead(me: Account, chat: Pair<String, List<Msg>>): Any {
        val (key, list) = chat
        val old = readUpTo(me, key)
        val upTo = maxOf(old, list.lastOrNull()?.id ?: 0L)
        readMarks["${me.id}|$key"] = upTo
        return mapOf("readUpTo" to upTo, "updated" to unread(me, list, old), "unread" to unread(me, list, upTo))
    }

    /** A conversation list entry; [head] is the peer or the group. */
    private fun conversation(me: Account, head: Pair<String, Any>, chat: Pair<String, List<Msg>>): Map<String, Any?> {
        val (key, list) = chat
        val upTo = readUpTo(me, key)
        return mapOf(head, "lastMessage" to list.lastOrNull()?.let { msgJson(it) }, "unread" to unread(me, list, upTo), "readUpTo" to upTo)
    }

    private fun conversations(me: Account): Any {
        val peers = messages.asReversed().filter { it.groupId == null && me.id in audience(it) }
            .map { if (it.fromUserId == me.id) it.toUserId else it.fromUserId }.distinct()
        val list = peers.map { conversation(me, "peer" to users.getValue(it), directChat(me, it)) }
        return mapOf("conversations" to list, "unreadNotifications" to unreadNotifications(me.id))
    }

    private fun friendTarget(me: Account, j: JsonObject) =
        userOr404(j.str("to").orEmpty()).id.also { if (!areFriends(me.id, it)) throw forbidden("not_friend", "对方不是你的好友") }

    /** Types other than text need an uploaded mediaId. */
    private fun post(me: Account, to: String, group: Group?, j: JsonObject): Any {
        val type = j.str("type") ?: "text"
        val text = j.str("text").orEmpty()
        if (type == "text" && text.isBlank()) throw badRequest("消息内容不能为空")
        val attached = if (type == "text") null else j.str("mediaId")?.let { media[it] } ?: throw notFound("文件不存在")
        if (attached != null && attached.ownerId != me.id) throw forbidden("not_owner", "只能发送自己上传的文件")
        val quoteId = j.str("quoteId")?.let { visibleMessage(me, it).id }
        return store(Msg(++lastMessageId, me.id, to, group?.id, quoteId, type, text, attached, now(), j.str("clientId")))
    }

    private fun store(m: Msg): Any {
        messages += m
        return mapOf("message" to msgJson(m).also { emit(audience(m), "message", mapOf("message" to it)) })
    }

    /** A copy to the group "groupId" or else the friend "to". */
    private fun forward(me: Account, id: String, j: JsonObject): Any {
        val original = visibleMessage(me, id)
        val group = j.str("groupId")?.let { memberGroup(me, it) }
        val to = if (group != null) "" else friendTarget(me, j)
        return store(Msg(++lastMessageId, me.id, to, group?.id, null, original.type, original.text, original.media, now(), j.str("clientId")))
    }

    private fun recall(me: Account, id: String): Any {
        val m = visibleMessage(me, id)
        if (m.fromUserId != me.id) throw forbidden("not_sender", "只能撤回自己发送的消息")
        if (m.recalledAt == null) {
            m.recalledAt = now()
            m.text = ""
            m.media = null
            emit(audience(m), "recall", mapOf("message" to msgJson(m)))
        }
        return mapOf("message" to msgJson(m))
    }

    private fun role(g: Group, userId: String) = if (userId == g.ownerId) "owner" else "member"

    private fun groupJson(g: Group, viewer: String) = mapOf(
        "id" to g.id, "name" to g.name, "ownerId" to g.ownerId, "createdAt" to g.createdAt, "memberCount" to g.members.size,
        "members" to g.members.map { (id, joined) -> mapOf("user" to users[id], "role" to role(g, id), "joinedAt" to joined) },
        "myRole" to if (viewer in g.members) role(g, viewer) else null,
    )

    private fun memberGroup(me: Account, id: String) =
        (groups[id] ?: throw notFound("群组不存在")).also { if (me.id !in it.members) throw forbidden("not_member", "你不是该群成员") }

    /** Each user gets the group as seen by them (myRole). */
    private fun emitGroup(userIds: Collection<String>, action: String, g: Group) =
        userIds.forEach { emit(listOf(it), "group", mapOf("action" to action, "group" to groupJson(g, it))) }

    private fun friendIds(me: Account, r: Req) = r.json().strings("memberIds").distinct().filter { it != me.id }.onEach {
        if (!areFriends(me.id, userOr404(it).id)) throw forbidden("not_friend", "只能添加自己的好友")
    }

    private fun groupsResponse(me: Account): Any {
        val mine = groups.values.filter { me.id in it.members }
        val conversations = mine.sortedByDescending { g -> messages.lastOrNull { it.groupId == g.id }?.id ?: 0L }
            .map { conversation(me, "group" to groupJson(it, me.id), groupChat(it)) }
        return mapOf("groups" to mine.map { groupJson(it, me.id) }, "conversations" to conversations)
    }

    /** Adds [me] and the friends in "memberIds" to [g] and tells its members. */
    private fun addMembers(me: Account, g: Group, r: Req, action: String): Any {
        val joined = now()
        (listOf(me.id) + friendIds(me, r)).forEach { g.members.putIfAbsent(it, joined) }
        groups[g.id] = g
        emitGroup(g.members.keys, action, g)
        return mapOf("group" to groupJson(g, me.id))
    }

    private fun removeMember(me: Account, id: String, userId: String): Any {
        val g = memberGroup(me, id)
        if (g.ownerId != me.id) throw forbidden("not_owner", "只有群主可以移除成员")
        if (userId == me.id || userId !in g.members) throw notFound("该用户不是群成员")
        return dropMember(g, userId, "removed")
    }

    /** The last one out deletes the group; an owner leaving hands it on. */
    private fun dropMember(g: Group, userId: String, action: String): Any {
        val before = g.members.keys.toList()
        g.members.remove(userId)
        if (g.members.isEmpty()) groups.remove(g.id) else if (g.ownerId == userId) g.ownerId = g.members.keys.first()
        emitGroup(before, if (g.members.isEmpty()) "deleted" else action, g)
        return ok
    }

    private fun storeMedia(me: Account, r: Req, kind: String): Media {
        val mime = r.ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
        return Media(nextId("m"), me.id, kind, r.query["filename"] ?: "file", mime, r.int("duration"), r.int("width"), r.int("height"), r.body).also { media[it.id] = it }
    }

    private fun unreadNotifications(userId: String) = notices[userId].orEmpty().count { it.readAt == null }

    private fun notificationsResponse(me: Account, r: Req) =
        mapOf("notifications" to notices[me.id].orEmpty().asReversed().take(r.int("limit", 100)), "unread" to unreadNotifications(me.id))

    private fun markNotificationsRead(me: Account, r: Req): Any {
        val ids = r.json().strings("ids")
        notices[me.id].orEmpty().filter { it.readAt == null && (ids.isEmpty() || it.id in ids) }.forEach { it.readAt = now() }
        return empty
    }

    private fun pushNotification(r: Req): Any {
        val key = r.bearer()?.let(::sha256)?.let { hash -> keys.values.find { it.tokenHash == hash } }
            ?: throw ApiError(401, "invalid_api_key", "API 密钥无效或已撤销")
        val j = r.json()
        val notice = Notice(nextId("n"), j.required("title", "通知标题不能为空"), j.str("body").orEmpty(), j.str("level") ?: "info", now())
        notices.getOrPut(key.ownerId) { ArrayList() } += notice
        key.lastUsedAt = notice.createdAt
        emit(listOf(key.ownerId), "notification", mapOf("notification" to notice))
        return mapOf("notification" to notice)
    }

    private fun createKey(me: Account, r: Req): Any {
        val name = r.json().required("name", "请填写密钥名称")
        val token = "obk_" + randomToken()
        val key = Key(nextId("k"), me.id, name, token.take(8), sha256(token), now())
        keys[key.id] = key
        return mapOf("key" to key, "token" to token)
    }

    private fun revokeKey(me: Account, id: String): Any {
        if (keys[id]?.ownerId != me.id) throw notFound("密钥不存在")
        keys.remove(id)
        return ok
    }
}

/** `--port N` (default 8080) and `name:password` accounts; prints the URL and serves until killed. */
fun main(args: Array<String>) {
    val portAt = args.indexOf("--port")
    val port = if (portAt < 0) 8080 else args.getOrNull(portAt + 1)?.toIntOrNull() ?: error("--port needs a number")
    val accounts = args.filterIndexed { i, _ -> portAt < 0 || i !in portAt..portAt + 1 }.map {
        require(it.indexOf(':') > 0) { "expected name:password, got '$it'" }
        it.substringBefore(':') to it.substringAfter(':')
    }
    val server = StubServer(port, accounts).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println(server.url)
    Thread.currentThread().join()
}

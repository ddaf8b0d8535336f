// Stand-in for the real chat server, for development and tests: a small in-memory chat server that
// answers every call of the app's ApiClient and serves its event stream (JDK HttpServer + Gson, nothing is persisted).
package com.obdavex.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

private class ApiError(val status: Int, val code: String, override val message: String) : Exception(message)

private fun badRequest(message: String) = ApiError(400, "bad_request", message)
private fun forbidden(code: String, message: String) = ApiError(403, code, message)
private fun notFound(message: String) = ApiError(404, "not_found", message)

/** A non-JSON answer (media bytes). */
private class Raw(val mime: String, val bytes: ByteArray, val disposition: String?)

/** One request: method, decoded path segments, query parameters and the body bytes. */
private class Req(val ex: HttpExchange, val method: String, val path: List<String>, val query: Map<String, String>, val body: ByteArray) {
    fun on(pattern: String): List<String>? {
        val (m, p) = pattern.split(' ')
        val parts = p.trim('/').split('/')
        if (m != method || parts.size != path.size) return null
        val captured = ArrayList<String>()
        for (i in parts.indices) {
            if (parts[i] == "*") captured += path[i] else if (parts[i] != path[i]) return null
        }
        return captured
    }

    fun json(): JsonObject {
        if (body.isEmpty()) return JsonObject()
        return try {
            JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            throw badRequest("请求内容不是有效的 JSON")
        }
    }

    fun bearer(): String? = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()

    fun int(name: String): Int? = query[name]?.takeIf { it.isNotEmpty() }?.let { it.toIntOrNull() ?: throw badRequest("参数 $name 必须是整数") }
}

private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

private fun JsonObject.long(name: String): Long? = get(name)?.takeIf { it.isJsonPrimitive }?.let {
    try { it.asLong } catch (e: NumberFormatException) { throw badRequest("参数 $name 必须是整数") }
}

private fun JsonObject.strings(name: String): List<String>? = get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map {
    if (it.isJsonPrimitive) it.asString else throw badRequest("参数 $name 必须是字符串列表")
}

class StubServer(port: Int = 0, accounts: List<Pair<String, String>>) {
    private val requestedPort = port
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val lock = Any()

    // All state below is guarded by `lock`.
    private var lastId = 0L
    private var lastMessageId = 0L
    private val users = LinkedHashMap<String, Account>()
    private val sessions = HashMap<String, Session>()
    private val friendships = HashSet<String>()
    private val requests = LinkedHashMap<String, FriendReq>()
    private val messages = ArrayList<Msg>() // ascending by id
    private val groups = LinkedHashMap<String, Group>()
    private val readMarks = HashMap<String, Long>() // "userId|d:peerId" or "userId|g:groupId" -> read up to
    private val media = HashMap<String, Media>()
    private val notices = HashMap<String, ArrayList<Notice>>() // user id -> oldest first
    private val keys = LinkedHashMap<String, Key>()

    private val streams = CopyOnWriteArrayList<EventStream>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var pinger: ScheduledExecutorService? = null

    /** The bound port after start (the requested one before). */
    val port: Int get() = server?.address?.port ?: requestedPort
    val url: String get() = "http://127.0.0.1:$port"

    init {
        for ((name, password) in accounts) {
            require(name.isNotBlank() && users.values.none { it.username == name }) { "bad or duplicate account name: $name" }
            val account = Account(nextId("u"), name, password)
            users[account.id] = account
        }
    }

    fun start(): StubServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        pool = Executors.newCachedThreadPool().also { http.executor = it }
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        pinger = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-ping").apply { isDaemon = true } }.also {
            it.scheduleAtFixedRate({ streams.forEach { s -> s.write(": ping\n\n") } }, 15, 15, TimeUnit.SECONDS)
        }
        return this
    }

    fun stop() {
        pinger?.shutdownNow()
        streams.forEach { it.done.countDown() }
        server?.stop(0)
        pool?.shutdownNow()
    }

    // ---- plumbing ----

    private fun nextId(prefix: String) = "$prefix${++lastId}"

    private fun randomToken(): String = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trim('/').split('/')
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val parts = it.split('=', limit = 2)
                URLDecoder.decode(parts[0], Charsets.UTF_8) to URLDecoder.decode(parts.getOrElse(1) { "" }, Charsets.UTF_8)
            }
            val req = Req(ex, ex.requestMethod.uppercase(), path, query, ex.requestBody.readBytes())
            if (req.on("GET /api/events") != null) return events(req)
            when (val result = synchronized(lock) { route(req) }) {
                is Raw -> {
                    ex.responseHeaders.set("Content-Type", result.mime)
                    result.disposition?.let { ex.responseHeaders.set("Content-Disposition", it) }
                    send(ex, 200, result.bytes)
                }
                else -> sendJson(ex, 200, result)
            }
        } catch (e: ApiError) {
            sendJson(ex, e.status, mapOf("error" to mapOf("code" to e.code, "message" to e.message)))
        } catch (e: Exception) {
            e.printStackTrace()
            sendJson(ex, 500, mapOf("error" to mapOf("code" to "internal", "message" to "服务器内部错误")))
        } finally {
            ex.close()
        }
    }

    private fun sendJson(ex: HttpExchange, status: Int, body: Any) {
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        send(ex, status, gson.toJson(body).toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray) {
        try {
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.write(bytes)
        } catch (_: IOException) {
            // client went away
        }
    }

    private fun route(r: Req): Any {
        r.on("POST /api/auth/login")?.let { return login(r) }
        r.on("GET /api/meta")?.let { return meta() }
        r.on("POST /api/notifications")?.let { return pushNotification(r) }
        val me = authenticate(r)
        r.on("POST /api/auth/logout")?.let { return logout(r) }
        r.on("GET /api/me")?.let { return meResponse(me) }
        r.on("PATCH /api/me/profile")?.let { return updateProfile(me, r) }
        r.on("POST /api/me/password")?.let { return changePassword(me, r) }
        r.on("POST /api/me/avatar")?.let { return uploadAvatar(me, r) }
        r.on("GET /api/users")?.let { return mapOf("users" to friendsOf(me.id).map { it.json() }) }
        r.on("GET /api/users/search")?.let { return searchUser(me, r) }
        r.on("GET /api/friends/requests")?.let { return friendRequests(me) }
        r.on("POST /api/friends/requests")?.let { return requestFriend(me, r) }
        r.on("POST /api/friends/requests/*/accept")?.let { return acceptFriend(me, it[0]) }
        r.on("POST /api/friends/requests/*/decline")?.let { return declineFriend(me, it[0]) }
        r.on("DELETE /api/friends/*")?.let { return removeFriend(me, it[0]) }
        r.on("GET /api/conversations")?.let { return conversations(me) }
        r.on("POST /api/conversations/*/read")?.let { return markRead(me, directKey(userOr404(it[0]).id), directMessages(me.id, it[0])) }
        r.on("GET /api/messages")?.let { return directPage(me, r) }
        r.on("POST /api/messages")?.let { return sendDirect(me, r) }
        r.on("POST /api/messages/*/forward")?.let { return forward(me, it[0], r) }
        r.on("POST /api/messages/*/recall")?.let { return recall(me, it[0]) }
        r.on("GET /api/groups")?.let { return groupsResponse(me) }
        r.on("POST /api/groups")?.let { return createGroup(me, r) }
        r.on("GET /api/groups/*/messages")?.let { return page(groupMessages(memberGroup(me, it[0]).id), r, groupKey(it[0]), me) }
        r.on("POST /api/groups/*/messages")?.let { val g = memberGroup(me, it[0]); return post(me, "", g, r.json()) }
        r.on("POST /api/groups/*/read")?.let { val g = memberGroup(me, it[0]); return markRead(me, groupKey(g.id), groupMessages(g.id)) }
        r.on("POST /api/groups/*/members")?.let { return addMembers(me, it[0], r) }
        r.on("DELETE /api/groups/*/members/*")?.let { return removeMember(me, it[0], it[1]) }
        r.on("DELETE /api/groups/*")?.let { return leaveGroup(me, it[0]) }
        r.on("POST /api/media")?.let { return mapOf("media" to storeMedia(me, r, r.query["kind"] ?: "file", r.query["filename"] ?: "file").json()) }
        r.on("GET /api/media/*")?.let { return mediaBytes(it[0], r) }
        r.on("GET /api/notifications")?.let { return notificationsResponse(me, r) }
        r.on("POST /api/notifications/read")?.let { return markNotificationsRead(me, r) }
        r.on("GET /api/keys")?.let { return mapOf("keys" to keys.values.filter { it.ownerId == me.id }.map { it.json() }) }
        r.on("POST /api/keys")?.let { return createKey(me, r) }
        r.on("DELETE /api/keys/*")?.let { return revokeKey(me, it[0]) }
        throw notFound("接口不存在")
    }

    private val ok = mapOf("ok" to true)

    // ---- event stream ----

    private inner class EventStream(val token: String, val userId: String, val ex: HttpExchange) {
        val done = CountDownLatch(1)

        fun write(text: String) = synchronized(this) {
            if (done.count == 0L) return@synchronized
            try {
                ex.responseBody.write(text.toByteArray())
                ex.responseBody.flush()
            } catch (_: IOException) {
                done.countDown()
            }
        }
    }

    private fun events(r: Req) {
        val ex = r.ex
        val userId = try {
            synchronized(lock) { authenticate(r).id }
        } catch (e: ApiError) {
            sendJson(ex, e.status, mapOf("error" to mapOf("code" to e.code, "message" to e.message)))
            ex.close()
            return
        }
        val stream = EventStream(r.bearer()!!, userId, ex)
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        synchronized(lock) {
            // Registered and greeted under the lock, so "ready" comes before any event and a logout in between is seen.
            if (sessions.containsKey(stream.token)) {
                streams += stream
                stream.write("event: ready\ndata: {}\n\n")
            } else {
                stream.done.countDown()
            }
        }
        try {
            stream.done.await()
        } catch (_: InterruptedException) {
        } finally {
            streams -= stream
            synchronized(stream) { ex.close() }
        }
    }

    /** Sends one event to every open stream of the given users (called under `lock`, so events keep their order). */
    private fun emit(userIds: Collection<String>, event: String, payload: Any) {
        val text = "event: $event\ndata: ${gson.toJson(payload)}\n\n"
        streams.filter { it.userId in userIds }.forEach { it.write(text) }
    }

    // ---- accounts and sessions ----

    private fun authenticate(r: Req): Account {
        val session = r.bearer()?.let { sessions[it] } ?: throw ApiError(401, "unauthorized", "登录已失效，请重新登录")
        if (session.expiresAt.isBefore(Instant.now())) {
            sessions.remove(r.bearer())
            throw ApiError(401, "unauthorized", "登录已过期，请重新登录")
        }
        return users.getValue(session.userId)
    }

    private fun userOr404(id: String) = users[id] ?: throw notFound("用户不存在")

    private fun login(r: Req): Any {
        val j = r.json()
        val username = j.str("username")?.trim().orEmpty()
        val password = j.str("password").orEmpty()
        if (username.isEmpty() || password.isEmpty()) throw badRequest("请填写用户名和密码")
        val account = users.values.find { it.username == username }
        if (account == null || account.password != password) throw ApiError(401, "invalid_credentials", "用户名或密码错误")
        val token = randomToken()
        val expiresAt = now().plus(Duration.ofDays(30))
        sessions[token] = Session(account.id, expiresAt)
        return mapOf("token" to token, "expiresAt" to expiresAt.toString(), "user" to account.json())
    }

    private fun meta() = mapOf(
        "name" to "obdavex-stub", "version" to "1.3.4",
        "features" to listOf("friends", "groups", "media", "voice", "recall", "forward", "quote", "avatar", "notifications", "apiKeys", "events")
            .associateWith { true },
    )

    private fun logout(r: Req): Any {
        val token = r.bearer()!!
        sessions.remove(token)
        streams.filter { it.token == token }.forEach { it.done.countDown() }
        return emptyMap<String, Any>()
    }

    private fun meResponse(me: Account): Any {
        val mine = media.values.filter { it.ownerId == me.id }
        return mapOf(
            "user" to me.json(),
            "unreadNotifications" to unreadNotifications(me.id),
            "storage" to mapOf("usedBytes" to mine.sumOf { it.bytes.size.toLong() }, "quotaBytes" to QUOTA_BYTES, "fileCount" to mine.size),
        )
    }

    private fun updateProfile(me: Account, r: Req): Any {
        val name = r.json().str("displayName")?.trim().orEmpty()
        if (name.isEmpty()) throw badRequest("昵称不能为空")
        me.displayName = name
        emitProfile(me)
        return mapOf("user" to me.json())
    }

    private fun emitProfile(me: Account) = emit(friendsOf(me.id).map { it.id } + me.id, "profile", mapOf("user" to me.json()))

    private fun changePassword(me: Account, r: Req): Any {
        val j = r.json()
        if (j.str("oldPassword") != me.password) throw ApiError(400, "wrong_password", "原密码不正确")
        val newPassword = j.str("newPassword").orEmpty()
        if (newPassword.isEmpty()) throw badRequest("新密码不能为空")
        me.password = newPassword
        return emptyMap<String, Any>()
    }

    private fun uploadAvatar(me: Account, r: Req): Any {
        val m = storeMedia(me, r, "image", r.query["filename"] ?: "avatar.jpg")
        me.avatarUrl = "/api/media/${m.id}"
        emitProfile(me)
        return mapOf("user" to me.json(), "media" to m.json())
    }

    // ---- friends ----

    private fun pairKey(a: String, b: String) = if (a < b) "$a|$b" else "$b|$a"
    private fun areFriends(a: String, b: String) = pairKey(a, b) in friendships
    private fun friendsOf(id: String) = users.values.filter { it.id != id && areFriends(id, it.id) }
    private fun pending(from: String, to: String) = requests.values.find { it.status == "pending" && it.fromId == from && it.toId == to }

    private fun requestJson(q: FriendReq, viewer: String): FriendRequestJson {
        val outgoing = q.fromId == viewer
        val other = users.getValue(if (outgoing) q.toId else q.fromId)
        return FriendRequestJson(q.id, other.json(), if (outgoing) "outgoing" else "incoming", q.status, q.createdAt.toString(), q.acceptedAt?.toString())
    }

    private fun searchUser(me: Account, r: Req): Any {
        val username = r.query["username"]?.trim().orEmpty()
        if (username.isEmpty()) throw badRequest("请填写用户名")
        val user = users.values.find { it.username == username } ?: throw notFound("用户不存在")
        val outgoing = pending(me.id, user.id)
        val incoming = pending(user.id, me.id)
        val relation = when {
            user.id == me.id -> "self"
            areFriends(me.id, user.id) -> "friend"
            outgoing != null -> "outgoing"
            incoming != null -> "incoming"
            else -> "none"
        }
        val requestId = if (relation == "outgoing") outgoing?.id else if (relation == "incoming") incoming?.id else null
        return mapOf("user" to user.json(), "relation" to relation, "requestId" to requestId)
    }

    private fun friendRequests(me: Account): Any {
        val mine = requests.values.filter { it.status == "pending" }
        return mapOf(
            "incoming" to mine.filter { it.toId == me.id }.map { requestJson(it, me.id) },
            "outgoing" to mine.filter { it.fromId == me.id }.map { requestJson(it, me.id) },
        )
    }

    private fun requestFriend(me: Account, r: Req): Any {
        val username = r.json().str("username")?.trim().orEmpty()
        if (username.isEmpty()) throw badRequest("请填写用户名")
        val other = users.values.find { it.username == username } ?: throw notFound("用户不存在")
        if (other.id == me.id) throw badRequest("不能添加自己为好友")
        if (areFriends(me.id, other.id)) throw badRequest("你们已经是好友")
        pending(other.id, me.id)?.let { theirs ->
            befriend(theirs)
            return mapOf("ok" to true, "autoAccepted" to true, "friend" to other.json(), "request" to requestJson(theirs, me.id))
        }
        val q = pending(me.id, other.id) ?: FriendReq(nextId("r"), me.id, other.id, now()).also {
            requests[it.id] = it
            emit(listOf(other.id), "friend", mapOf("action" to "request", "user" to me.json()))
        }
        return mapOf("ok" to true, "autoAccepted" to false, "friend" to null, "request" to requestJson(q, me.id))
    }

    private fun befriend(q: FriendReq) {
        q.status = "accepted"
        q.acceptedAt = now()
        friendships += pairKey(q.fromId, q.toId)
        emit(listOf(q.fromId), "friend", mapOf("action" to "accepted", "user" to users.getValue(q.toId).json()))
        emit(listOf(q.toId), "friend", mapOf("action" to "accepted", "user" to users.getValue(q.fromId).json()))
    }

    private fun incomingRequest(me: Account, id: String): FriendReq {
        val q = requests[id]?.takeIf { it.fromId == me.id || it.toId == me.id } ?: throw notFound("好友申请不存在")
        if (q.toId != me.id) throw forbidden("not_allowed", "只能处理发给你的好友申请")
        if (q.status != "pending") throw badRequest("这条好友申请已处理")
        return q
    }

    private fun acceptFriend(me: Account, id: String): Any {
        val q = incomingRequest(me, id)
        befriend(q)
        return mapOf("ok" to true, "friend" to users.getValue(q.fromId).json())
    }

    private fun declineFriend(me: Account, id: String): Any {
        val q = incomingRequest(me, id)
        q.status = "declined"
        emit(listOf(q.fromId), "friend", mapOf("action" to "declined", "user" to me.json()))
        return ok
    }

    private fun removeFriend(me: Account, userId: String): Any {
        val other = userOr404(userId)
        if (!friendships.remove(pairKey(me.id, other.id))) throw notFound("对方不是你的好友")
        emit(listOf(me.id), "friend", mapOf("action" to "removed", "user" to other.json()))
        emit(listOf(other.id), "friend", mapOf("action" to "removed", "user" to me.json()))
        return ok
    }

    // ---- messages ----

    private fun directKey(peerId: String) = "d:$peerId"
    private fun groupKey(groupId: String) = "g:$groupId"
    private fun directMessages(a: String, b: String) =
        messages.filter { it.groupId == null && ((it.fromUserId == a && it.toUserId == b) || (it.fromUserId == b && it.toUserId == a)) }
    private fun groupMessages(groupId: String) = messages.filter { it.groupId == groupId }
    private fun messageOr404(id: String) = id.toLongOrNull()?.let { n -> messages.binarySearchBy(n) { it.id }.takeIf { it >= 0 }?.let { messages[it] } }
        ?: throw notFound("消息不存在")

    private fun readUpTo(me: Account, key: String) = readMarks["${me.id}|$key"] ?: 0L
    private fun unread(me: Account, list: List<Msg>, upTo: Long) = list.count { it.id > upTo && it.fromUserId != me.id && it.recalledAt == null }

    private fun canSee(me: Account, m: Msg) =
        if (m.groupId != null) groups[m.groupId]?.members?.containsKey(me.id) == true else m.fromUserId == me.id || m.toUserId == me.id

    private fun audience(m: Msg): Collection<String> =
        if (m.groupId != null) groups[m.groupId]?.members?.keys?.toList().orEmpty() else listOf(m.fromUserId, m.toUserId)

    private fun msgJson(m: Msg): MessageJson {
        val quote = m.quoteId?.let { id -> messages.binarySearchBy(id) { it.id }.takeIf { it >= 0 }?.let { messages[it] } }
            ?.let { QuoteJson(it.id, it.fromUserId, it.type, it.text, it.recalledAt != null) }
        return MessageJson(
            m.id, m.fromUserId, m.toUserId, m.groupId, users[m.fromUserId]?.json(), quote, m.type, m.text, m.media?.json(),
            m.sentAt.toString(), m.clientId, m.recalledAt != null, m.recalledAt?.toString(),
        )
    }

    private fun page(list: List<Msg>, r: Req, key: String, me: Account): Any {
        val limit = (r.int("limit") ?: 50).coerceIn(1, 200)
        val before = r.query["before"]?.takeIf { it.isNotEmpty() }?.let { it.toLongOrNull() ?: throw badRequest("参数 before 必须是整数") }
        val older = if (before == null) list else list.filter { it.id < before }
        return mapOf("messages" to older.takeLast(limit).map { msgJson(it) }, "hasMore" to (older.size > limit), "readUpTo" to readUpTo(me, key))
    }

    private fun directPage(me: Account, r: Req): Any {
        val peerId = r.query["peer"]?.takeIf { it.isNotEmpty() } ?: throw badRequest("缺少参数 peer")
        userOr404(peerId)
        return page(directMessages(me.id, peerId), r, directKey(peerId), me)
    }

    private fun markRead(me: Account, key: String, list: List<Msg>): Any {
        val old = readUpTo(me, key)
        val upTo = maxOf(old, list.lastOrNull()?.id ?: 0L)
        val updated = unread(me, list, old)
        readMarks["${me.id}|$key"] = upTo
        return mapOf("readUpTo" to upTo, "updated" to updated, "unread" to unread(me, list, upTo))
    }

    private fun conversations(me: Account): Any {
        val byPeer = messages.filter { it.groupId == null && (it.fromUserId == me.id || it.toUserId == me.id) }
            .groupBy { if (it.fromUserId == me.id) it.toUserId else it.fromUserId }
        val list = byPeer.entries.sortedByDescending { it.value.last().id }.map { (peerId, list) ->
            val upTo = readUpTo(me, directKey(peerId))
            mapOf("peer" to users.getValue(peerId).json(), "lastMessage" to msgJson(list.last()), "unread" to unread(me, list, upTo), "readUpTo" to upTo)
        }
        return mapOf("conversations" to list, "unreadNotifications" to unreadNotifications(me.id))
    }

    private fun sendDirect(me: Account, r: Req): Any {
        val j = r.json()
        val to = userOr404(j.str("to")?.takeIf { it.isNotEmpty() } ?: throw badRequest("缺少收件人"))
        if (!areFriends(me.id, to.id)) throw forbidden("not_friend", "对方不是你的好友")
        return post(me, to.id, null, j)
    }

    /** Validates and stores a new message from [me] to [to] (direct) or into [group], then tells its audience. */
    private fun post(me: Account, to: String, group: Group?, j: JsonObject): Any {
        val type = j.str("type") ?: "text"
        val text = j.str("text").orEmpty()
        var attached: Media? = null
        when (type) {
            "text" -> if (text.isBlank()) throw badRequest("消息内容不能为空")
            "image", "video", "file", "voice" -> {
                val mediaId = j.str("mediaId")?.takeIf { it.isNotEmpty() } ?: throw badRequest("缺少 mediaId")
                attached = media[mediaId] ?: throw notFound("文件不存在")
                if (attached.ownerId != me.id) throw forbidden("not_owner", "只能发送自己上传的文件")
            }
            else -> throw badRequest("不支持的消息类型：$type")
        }
        val quoteId = j.long("quoteId")?.also { if (!canSee(me, messageOr404(it.toString()))) throw forbidden("not_allowed", "不能引用这条消息") }
        return mapOf("message" to store(Msg(++lastMessageId, me.id, to, group?.id, quoteId, type, text, attached, now(), j.str("clientId"))))
    }

    private fun store(m: Msg): MessageJson {
        messages += m
        return msgJson(m).also { emit(audience(m), "message", mapOf("message" to it)) }
    }

    private fun forward(me: Account, id: String, r: Req): Any {
        val original = messageOr404(id)
        if (!canSee(me, original)) throw forbidden("not_allowed", "无权查看这条消息")
        if (original.recalledAt != null) throw badRequest("消息已撤回，不能转发")
        val j = r.json()
        val group = j.str("groupId")?.takeIf { it.isNotEmpty() }?.let { memberGroup(me, it) }
        val to = if (group != null) "" else userOr404(j.str("to")?.takeIf { it.isNotEmpty() } ?: throw badRequest("缺少转发目标")).id
        if (group == null && !areFriends(me.id, to)) throw forbidden("not_friend", "对方不是你的好友")
        val m = Msg(++lastMessageId, me.id, to, group?.id, null, original.type, original.text, original.media, now(), j.str("clientId"))
        return mapOf("message" to store(m))
    }

    private fun recall(me: Account, id: String): Any {
        val m = messageOr404(id)
        if (!canSee(me, m)) throw notFound("消息不存在")
        if (m.fromUserId != me.id) throw forbidden("not_sender", "只能撤回自己发送的消息")
        if (m.recalledAt == null) {
            m.recalledAt = now()
            m.text = ""
            m.media = null
            emit(audience(m), "recall", mapOf("message" to msgJson(m)))
        }
        return mapOf("message" to msgJson(m))
    }

    // ---- groups ----

    private fun groupJson(g: Group, viewer: String) = GroupJson(
        g.id, g.name, g.ownerId, g.createdAt.toString(), g.members.size,
        g.members.map { (uid, joined) -> GroupMemberJson(users.getValue(uid).json(), if (uid == g.ownerId) "owner" else "member", joined.toString()) },
        if (viewer in g.members) (if (viewer == g.ownerId) "owner" else "member") else null,
    )

    private fun memberGroup(me: Account, id: String): Group {
        val g = groups[id] ?: throw notFound("群组不存在")
        if (me.id !in g.members) throw forbidden("not_member", "你不是该群成员")
        return g
    }

    /** Each user gets the group as seen by them (myRole). */
    private fun emitGroup(userIds: Collection<String>, action: String, g: Group) =
        userIds.forEach { emit(listOf(it), "group", mapOf("action" to action, "group" to groupJson(g, it))) }

    private fun friendIds(me: Account, ids: List<String>?): List<String> = ids.orEmpty().distinct().filter { it != me.id }.onEach {
        userOr404(it)
        if (!areFriends(me.id, it)) throw forbidden("not_friend", "只能添加自己的好友")
    }

    private fun groupsResponse(me: Account): Any {
        val mine = groups.values.filter { me.id in it.members }
        val conversations = mine.map { g ->
            val list = groupMessages(g.id)
            val upTo = readUpTo(me, groupKey(g.id))
            mapOf("group" to groupJson(g, me.id), "lastMessage" to list.lastOrNull()?.let { msgJson(it) }, "unread" to unread(me, list, upTo), "readUpTo" to upTo)
        }.sortedByDescending { (it["lastMessage"] as MessageJson?)?.id ?: 0L }
        return mapOf("groups" to mine.map { groupJson(it, me.id) }, "conversations" to conversations)
    }

    private fun createGroup(me: Account, r: Req): Any {
        val j = r.json()
        val name = j.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw badRequest("群名称不能为空")
        val memberIds = friendIds(me, j.strings("memberIds"))
        val g = Group(nextId("g"), name, me.id, now())
        g.members[me.id] = g.createdAt
        memberIds.forEach { g.members[it] = g.createdAt }
        groups[g.id] = g
        emitGroup(g.members.keys, "created", g)
        return mapOf("group" to groupJson(g, me.id))
    }

    private fun addMembers(me: Account, id: String, r: Req): Any {
        val g = memberGroup(me, id)
        val memberIds = friendIds(me, r.json().strings("memberIds"))
        if (memberIds.isEmpty()) throw badRequest("请选择要添加的好友")
        val joined = now()
        memberIds.filter { it !in g.members }.forEach { g.members[it] = joined }
        emitGroup(g.members.keys, "members", g)
        return mapOf("group" to groupJson(g, me.id))
    }

    private fun removeMember(me: Account, id: String, userId: String): Any {
        val g = memberGroup(me, id)
        if (g.ownerId != me.id) throw forbidden("not_owner", "只有群主可以移除成员")
        if (userId == me.id) throw badRequest("群主不能移除自己，请使用退出群聊")
        if (userId !in g.members) throw notFound("该用户不是群成员")
        val before = g.members.keys.toList()
        g.members.remove(userId)
        emitGroup(before, "removed", g)
        return ok
    }

    private fun leaveGroup(me: Account, id: String): Any {
        val g = memberGroup(me, id)
        val before = g.members.keys.toList()
        g.members.remove(me.id)
        if (g.members.isEmpty()) {
            groups.remove(g.id)
            messages.removeAll { it.groupId == g.id }
            emitGroup(before, "deleted", g)
        } else {
            if (g.ownerId == me.id) g.ownerId = g.members.keys.first()
            emitGroup(before, "left", g)
        }
        return ok
    }

    // ---- media ----

    private fun storeMedia(me: Account, r: Req, kind: String, filename: String): Media {
        if (kind !in listOf("image", "video", "file", "voice")) throw badRequest("不支持的文件类型：$kind")
        if (r.body.isEmpty()) throw badRequest("文件内容为空")
        val used = media.values.filter { it.ownerId == me.id }.sumOf { it.bytes.size.toLong() }
        if (used + r.body.size > QUOTA_BYTES) throw ApiError(400, "quota_exceeded", "存储空间不足")
        val mime = r.ex.requestHeaders.getFirst("Content-Type")?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        val m = Media(nextId("m"), me.id, kind, filename.ifBlank { "file" }, mime, r.int("duration") ?: 0, r.int("width") ?: 0, r.int("height") ?: 0, r.body)
        media[m.id] = m
        return m
    }

    private fun mediaBytes(id: String, r: Req): Raw {
        val m = media[id] ?: throw notFound("文件不存在")
        val disposition = if (r.query["download"] == "1") "attachment; filename*=UTF-8''" + URLEncoder.encode(m.filename, Charsets.UTF_8).replace("+", "%20") else null
        return Raw(m.mime, m.bytes, disposition)
    }

    // ---- notifications and API keys ----

    private fun unreadNotifications(userId: String) = notices[userId].orEmpty().count { it.readAt == null }

    private fun notificationsResponse(me: Account, r: Req): Any {
        val limit = (r.int("limit") ?: 100).coerceIn(1, 500)
        return mapOf("notifications" to notices[me.id].orEmpty().asReversed().take(limit).map { it.json() }, "unread" to unreadNotifications(me.id))
    }

    private fun markNotificationsRead(me: Account, r: Req): Any {
        val ids = r.json().strings("ids")?.toSet()
        val at = now()
        notices[me.id].orEmpty().filter { it.readAt == null && (ids.isNullOrEmpty() || it.id in ids) }.forEach { it.readAt = at }
        return emptyMap<String, Any>()
    }

    private fun pushNotification(r: Req): Any {
        val key = r.bearer()?.let { token -> sha256(token).let { hash -> keys.values.find { it.tokenHash == hash } } }
            ?: throw ApiError(401, "invalid_api_key", "API 密钥无效或已撤销")
        val j = r.json()
        val title = j.str("title")?.trim().orEmpty()
        if (title.isEmpty()) throw badRequest("通知标题不能为空")
        val notice = Notice(nextId("n"), title, j.str("body").orEmpty(), j.str("level")?.takeIf { it.isNotBlank() } ?: "info", now())
        notices.getOrPut(key.ownerId) { ArrayList() } += notice
        key.lastUsedAt = notice.createdAt
        emit(listOf(key.ownerId), "notification", mapOf("notification" to notice.json()))
        return mapOf("notification" to notice.json())
    }

    private fun createKey(me: Account, r: Req): Any {
        val name = r.json().str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw badRequest("请填写密钥名称")
        val token = "obk_" + randomToken()
        val key = Key(nextId("k"), me.id, name, token.take(8), sha256(token), now())
        keys[key.id] = key
        return mapOf("key" to key.json(), "token" to token)
    }

    private fun revokeKey(me: Account, id: String): Any {
        keys[id]?.takeIf { it.ownerId == me.id } ?: throw notFound("密钥不存在")
        keys.remove(id)
        return ok
    }

    private companion object {
        const val QUOTA_BYTES = 1L shl 30 // 1 GiB per user
    }
}

/** `--port N` (default 8080) and `name:password` accounts; prints the URL and serves until killed. */
fun main(args: Array<String>) {
    var port = 8080
    val accounts = ArrayList<Pair<String, String>>()
    var i = 0
    while (i < args.size) {
        val arg = args[i++]
        if (arg == "--port") {
            port = args.getOrNull(i++)?.toIntOrNull() ?: error("--port needs a number")
        } else {
            val colon = arg.indexOf(':')
            require(colon > 0) { "expected name:password, got '$arg'" }
            accounts += arg.substring(0, colon) to arg.substring(colon + 1)
        }
    }
    val server = StubServer(port, accounts).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println(server.url)
    System.out.flush()
    Thread.currentThread().join()
}

/*
 * Wraps the server's HTTP API for a messaging client: sign-in, profile, friends, groups, direct
 * messages, media, notifications, API keys and a server-sent event stream. Most calls read the
 * server address, the cleartext flag and the bearer token from the settings state at request time.
 * They build an OkHttp request through get, post or authorized, run it through execute, and turn
 * the reply text into a typed object with decode. Network errors, non-success statuses and
 * unreadable replies are turned into ApiException, with status 0 when no HTTP status applies.
 * login and metaFor take the address as an argument instead, so they can run before any address is
 * stored.
 */
package com.obdavex.im.data

import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** HTTP calls to the server, run on the IO dispatcher. */
class ApiClient(private val settings: SettingsStore) {
    private val gson = Gson()
    /**
     * Media type for every JSON body sent here, whether built by post or directly in login and
     * updateDisplayName.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Used by execute and download for ordinary request/reply calls.
     */
    private val regularClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * The five-minute write timeout leaves room for large file bodies on slow links, and the
     * 90-second read timeout covers server-side processing after the upload.
     */
    private val uploadClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.MINUTES)
        .build()

    /**
     * A read timeout of zero disables OkHttp's read timeout, so the event stream can stay idle
     * between events; cancelEvents is the way to end a blocked read.
     */
    private val sseClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * The address is normalized and checked against the cleartext flag passed in, not the stored
     * one, and the base is returned in LoginOutcome for the caller to keep. No Authorization
     * header is sent, and Gson escapes the credentials inside the JSON body.
     */
    suspend fun login(serverInput: String, username: String, password: String, allowCleartext: Boolean): LoginOutcome = withContext(Dispatchers.IO) {
        val base = normalize(serverInput, allowCleartext)
        val body = gson.toJson(mapOf("username" to username, "password" to password))
        val request = Request.Builder().url(urlFor(base, "/api/auth/login")).post(body.toRequestBody(jsonType)).header("Accept", "application/json").build()
        val response = decode<LoginResponse>(execute(request))
        LoginOutcome(base, response)
    }

    /**
     * Unauthenticated GET of the server metadata for an address that has not been stored yet.
     */
    suspend fun metaFor(serverInput: String, allowCleartext: Boolean): MetaResponse = withContext(Dispatchers.IO) {
        val base = normalize(serverInput, allowCleartext)
        val request = Request.Builder().url(urlFor(base, "/api/meta")).get().header("Accept", "application/json").build()
        decode<MetaResponse>(execute(request))
    }

    /**
     * Captures the token once and passes it explicitly to post. Because post is built inside the
     * try, a bad stored address, a network error or an error status is all discarded, so logout
     * never throws an Exception.
     */
    suspend fun logout() {
        val token = settings.state.value.token
        if (token.isBlank()) return
        try { execute(post("/api/auth/logout", token = token, body = "{}")) } catch (_: Exception) {}
    }

    /**
     * The one-line getters use get(), which attaches the token only when it is non-blank, and
     * decode infers its target type from the declared return type.
     */
    suspend fun me(): MeResponse = decode(execute(get("/api/me")))

    suspend fun users(): UsersResponse = decode(execute(get("/api/users")))

    suspend fun friendRequests(): FriendRequestsResponse = decode(execute(get("/api/friends/requests")))
    /**
     * The username goes in through addQueryParameter, so OkHttp encodes it for the query string.
     */
    suspend fun searchUser(username: String): SearchUserResponse {
        val url = baseUrl().newBuilder()
            .addPathSegments("api/users/search")
            .addQueryParameter("username", username)
            .build()
        val request = authorized(Request.Builder().url(url).get()).build()
        return decode<SearchUserResponse>(execute(request))
    }
    suspend fun requestFriend(username: String): FriendActionResponse {
        val body = gson.toJson(mapOf("username" to username))
        return decode<FriendActionResponse>(execute(post("/api/friends/requests", body = body)))
    }
    suspend fun groups(): GroupsResponse = decode(execute(get("/api/groups")))

    /**
     * Returns only the group unwrapped from the reply wrapper.
     */
    suspend fun createGroup(name: String, memberIds: List<String>): Group {
        val body = gson.toJson(mapOf("name" to name, "memberIds" to memberIds))
        return decode<CreateGroupResponse>(execute(post("/api/groups", body = body))).group
    }

    /**
     * Paging: without before, the request has only limit; for example groupMessages("g1", before =
     * 120) adds limit=50&before=120 to the group's messages path.
     */
    suspend fun groupMessages(groupId: String, before: Long? = null, limit: Int = 50): MessagesResponse {
        val builder = baseUrl().newBuilder()
            .addPathSegments("api/groups/${encode(groupId)}/messages")
            .addQueryParameter("limit", limit.toString())
        before?.let { builder.addQueryParameter("before", it.toString()) }
        val request = authorized(Request.Builder().url(builder.build()).get()).build()
        return decode<MessagesResponse>(execute(request))
    }

    /**
     * Optional fields are added only when present, and empty text is left out. For example, text
     * "", clientId "c1", type "image", mediaId "m1" posts
     * {"type":"image","clientId":"c1","mediaId":"m1"}.
     */
    suspend fun sendGroupMessage(groupId: String, text: String, clientId: String, type: String = "text", mediaId: String? = null, quoteId: Long? = null): Message {
        val body = mutableMapOf<String, Any>("type" to type, "clientId" to clientId)
        if (text.isNotEmpty()) body["text"] = text
        mediaId?.let { body["mediaId"] = it }
        quoteId?.let { body["quoteId"] = it }
        return decode<SendMessageResponse>(execute(post("/api/groups/${encode(groupId)}/messages", body = gson.toJson(body)))).message
    }

    /**
     * POST with an empty JSON object, since the call carries no parameters.
     */
    suspend fun markGroupRead(groupId: String): ReadResponse =
        decode(execute(post("/api/groups/${encode(groupId)}/read", body = "{}")))

    suspend fun addGroupMembers(groupId: String, memberIds: List<String>): Group =
        decode<GroupResponse>(execute(post("/api/groups/${encode(groupId)}/members", body = gson.toJson(mapOf("memberIds" to memberIds))))).group

    /**
     * DELETE built by appending the encoded id to the base; execute reads and discards the reply,
     * and only a failure status or network error raises.
     */
    suspend fun leaveGroup(groupId: String) {
        execute(authorized(Request.Builder().url(baseUrl().toString().trimEnd('/') + "/api/groups/${encode(groupId)}").delete()).build())
    }

    suspend fun removeGroupMember(groupId: String, userId: String) {
        execute(authorized(Request.Builder().url(baseUrl().toString().trimEnd('/') + "/api/groups/${encode(groupId)}/members/${encode(userId)}").delete()).build())
    }
    /**
     * Accept returns a decoded reply, while decline ignores the reply text; both send an empty
     * JSON object.
     */
    suspend fun acceptFriend(requestId: String): AcceptFriendResponse = decode(execute(post("/api/friends/requests/${encode(requestId)}/accept", body = "{}")))
    suspend fun declineFriend(requestId: String) { execute(post("/api/friends/requests/${encode(requestId)}/decline", body = "{}")) }
    suspend fun removeFriend(userId: String) { execute(authorized(Request.Builder().url(baseUrl().toString().trimEnd('/') + "/api/friends/${encode(userId)}").delete()).build()) }

    suspend fun conversations(): ConversationsResponse =
        decode(execute(get("/api/conversations")))

    /**
     * The peer goes in the query string, not the path, with the same limit/before paging as
     * groupMessages.
     */
    suspend fun messages(peerId: String, before: Long? = null, limit: Int = 50): MessagesResponse {
        val builder = baseUrl().newBuilder()
            .addPathSegments("api/messages")
            .addQueryParameter("peer", peerId)
            .addQueryParameter("limit", limit.toString())
        before?.let { builder.addQueryParameter("before", it.toString()) }
        val request = authorized(Request.Builder().url(builder.build()).get()).build()
        return decode<MessagesResponse>(execute(request))
    }

    /**
     * Same optional-field rules as sendGroupMessage, with the recipient in "to".
     */
    suspend fun sendMessage(to: String, text: String, clientId: String, type: String = "text", mediaId: String? = null, quoteId: Long? = null): Message {
        val body = mutableMapOf<String, Any>("to" to to, "type" to type, "clientId" to clientId)
        if (text.isNotEmpty()) body["text"] = text
        mediaId?.let { body["mediaId"] = it }
        quoteId?.let { body["quoteId"] = it }
        return decode<SendMessageResponse>(execute(post("/api/messages", body = gson.toJson(body)))).message
    }
    /**
     * When toGroupId is given it wins and toUserId is ignored. messageId is a Long, so it is put
     * into the path without encoding.
     */
    suspend fun forwardMessage(messageId: Long, toUserId: String? = null, toGroupId: String? = null): Message {
        val body = if (toGroupId != null) mapOf("groupId" to toGroupId) else mapOf("to" to (toUserId ?: ""))
        return decode<SendMessageResponse>(execute(post("/api/messages/$messageId/forward", body = gson.toJson(body)))).message
    }
    suspend fun recallMessage(messageId: Long): Message = decode<SendMessageResponse>(execute(post("/api/messages/$messageId/recall", body = "{}"))).message

    /**
     * Bypasses execute so it can use uploadClient, and streams the file from disk as the body.
     * Dimensions that are zero or negative are left out; for example width 640, height 480,
     * duration 0 adds only width=640&height=480 after kind and filename. The Authorization header
     * is set even when the token is blank.
     */
    suspend fun uploadMedia(file: File, kind: String, filename: String, mime: String, duration: Int = 0, width: Int = 0, height: Int = 0): MediaInfo = withContext(Dispatchers.IO) {
        val builder = baseUrl().newBuilder().addPathSegments("api/media")
            .addQueryParameter("kind", kind).addQueryParameter("filename", filename)
        if (duration > 0) builder.addQueryParameter("duration", duration.toString())
        if (width > 0) builder.addQueryParameter("width", width.toString())
        if (height > 0) builder.addQueryParameter("height", height.toString())
        val request = Request.Builder().url(builder.build())
            .post(file.asRequestBody(mime.toMediaType()))
            .header("Authorization", "Bearer ${settings.state.value.token}")
            .build()
        // Connection failures become status 0 with the same wording execute uses.
        val response = try { uploadClient.newCall(request).execute() } catch (e: IOException) {
            throw ApiException(0, networkMessage(e), e)
        }
        // The body is read before the status check so an error payload can feed errorMessage, and
        // use closes the response on every path.
        response.use { res -> val text = res.body?.string().orEmpty(); if (!res.isSuccessful) throw ApiException(res.code, errorMessage(res.code, text)); decode<MediaUploadResponse>(text).media }
    }

    /**
     * Always labels the file image/jpeg and names it avatar.jpg. A reply without a user becomes an
     * ApiException with status 0.
     */
    suspend fun uploadAvatar(file: File): User = withContext(Dispatchers.IO) {
        val url = baseUrl().newBuilder().addPathSegments("api/me/avatar")
            .addQueryParameter("filename", "avatar.jpg").build()
        val request = Request.Builder().url(url)
            .post(file.asRequestBody("image/jpeg".toMediaType()))
            .header("Authorization", "Bearer ${settings.state.value.token}").build()
        val response = try { uploadClient.newCall(request).execute() } catch (e: IOException) {
            throw ApiException(0, networkMessage(e), e)
        }
        response.use { res -> val text = res.body?.string().orEmpty(); if (!res.isSuccessful) throw ApiException(res.code, errorMessage(res.code, text)); decode<AvatarResponse>(text).user ?: throw ApiException(0, "服务器没有返回头像信息") }
    }
    /**
     * PATCH request, so the token is added through authorized rather than by the post helper; a
     * reply with no user is an error.
     */
    suspend fun updateDisplayName(displayName: String): User {
        val body = gson.toJson(mapOf("displayName" to displayName))
        val request = Request.Builder()
            .url("${baseUrl().toString().trimEnd('/')}/api/me/profile".toHttpUrl())
            .patch(body.toRequestBody(jsonType))
            .let { authorized(it) }
            .build()
        return decode<MeResponse>(execute(request)).user ?: throw ApiException(0, "服务器没有返回账号信息")
    }

    /**
     * Only the status matters here, and the reply text is discarded.
     */
    suspend fun changePassword(oldPassword: String, newPassword: String) {
        val body = gson.toJson(mapOf("oldPassword" to oldPassword, "newPassword" to newPassword))
        execute(post("/api/me/password", body = body))
    }

    fun absoluteUrl(path: String): String = if (path.startsWith("http://") || path.startsWith("https://")) path else baseUrl().toString().trimEnd('/') + if (path.startsWith("/")) path else "/$path"

    /** Downloads a media url (absolute or a server path) with the session's token. */
    suspend fun download(url: String): ByteArray = withContext(Dispatchers.IO) {
        // The token goes to whatever host the URL names, and an error body is read only to build
        // the message. On success the raw bytes are returned, or an empty array when there is no
        // body.
        val request = authorized(Request.Builder().url(absoluteUrl(url)).get()).build()
        val response = try { regularClient.newCall(request).execute() } catch (e: IOException) {
            throw ApiException(0, networkMessage(e), e)
        }
        response.use { res -> if (!res.isSuccessful) throw ApiException(res.code, errorMessage(res.code, res.body?.string().orEmpty())); res.body?.bytes() ?: ByteArray(0) }
    }

    suspend fun markRead(peerId: String): ReadResponse =
        decode(execute(post("/api/conversations/${encode(peerId)}/read", body = "{}")))
    suspend fun notifications(limit: Int = 100): NotificationsResponse {
        val url = baseUrl().newBuilder().addPathSegments("api/notifications").addQueryParameter("limit", limit.toString()).build()
        return decode(execute(authorized(Request.Builder().url(url).get()).build()))
    }
    suspend fun markNotificationsRead(ids: List<String>? = null) {
        val body = if (ids.isNullOrEmpty()) "{}" else gson.toJson(mapOf("ids" to ids))
        execute(post("/api/notifications/read", body = body))
    }

    suspend fun keys(): ApiKeysResponse =
        decode(execute(get("/api/keys")))

    suspend fun createKey(name: String): CreateKeyResponse {
        val body = gson.toJson(mapOf("name" to name))
        return decode(execute(post("/api/keys", body = body)))
    }

    suspend fun revokeKey(id: String) {
        execute(authorized(Request.Builder().url(baseUrl().toString().trimEnd('/') + "/api/keys/${encode(id)}").delete()).build())
    }

    @Volatile private var eventsCall: Call? = null

    /** Cancels the open event stream, so that a read blocked on it ends at once. */
    fun cancelEvents() { eventsCall?.cancel() }

    /** Opens the event stream; the caller closes the returned response. */
    @Throws(ApiException::class, IOException::class)
    fun openEvents(token: String): Response {
        // Uses the stored address and cleartext flag, but the token comes from the caller.
        val base = currentBase(settings.state.value.allowCleartext).toString()
        val request = Request.Builder()
            .url(urlFor(base, "/api/events"))
            .header("Authorization", "Bearer $token")
            .header("Accept", "text/event-stream")
            .get()
            .build()
        val response = try {
            // The call is stored before execute so cancelEvents can abort it while it is still
            // connecting.
            sseClient.newCall(request).also { eventsCall = it }.execute()
        } catch (e: IOException) {
            throw ApiException(0, networkMessage(e), e)
        }
        // On failure the body is read and the response closed before throwing; on success the
        // response stays open for the caller to read the stream.
        if (!response.isSuccessful) {
            val text = try { response.body?.string().orEmpty() } finally { response.close() }
            throw ApiException(response.code, errorMessage(response.code, text))
        }
        return response
    }

    /**
     * Re-derived on each call, so a changed address or flag applies to the next request.
     */
    fun baseUrl(): HttpUrl = currentBase(settings.state.value.allowCleartext)

    fun currentServerUrl(): String = settings.state.value.serverUrl

    /**
     * Checks run in order: blank address, cleartext not allowed, then unparseable. Each one throws
     * ApiException with status 0.
     */
    private fun currentBase(allowCleartext: Boolean): HttpUrl {
        val base = settings.state.value.serverUrl
        if (base.isBlank()) throw ApiException(0, "服务器地址为空")
        if (ServerUrl.isCleartext(base) && !allowCleartext) {
            throw ApiException(
                0,
                "服务器使用 HTTP，消息会明文传输。请改用 HTTPS。"
            )
        }
        return base.toHttpUrlOrNull() ?: throw ApiException(0, "服务器地址格式不正确")
    }

    /**
     * Turns IllegalArgumentException from the ServerUrl checks into ApiException, so callers
     * handle one exception type. It returns the string form that urlFor expects.
     */
    private fun normalize(baseInput: String, allowCleartext: Boolean): String {
        val normalized = try {
            ServerUrl.normalize(baseInput)
        } catch (error: IllegalArgumentException) {
            throw ApiException(0, error.message ?: "服务器地址格式不正确")
        }
        try {
            ServerUrl.ensureAllowed(normalized, allowCleartext)
        } catch (error: IllegalArgumentException) {
            throw ApiException(0, error.message ?: "")
        }
        return normalized
    }

    @Throws(ApiException::class)
    private fun urlFor(base: String, path: String): HttpUrl =
        (base.trimEnd('/') + path).toHttpUrlOrNull() ?: throw ApiException(0, "服务器地址格式不正确")

    private fun get(path: String): Request {
        val token = settings.state.value.token
        val builder = Request.Builder().url("${baseUrl().toString().trimEnd('/')}$path".toHttpUrl()).get()
        return if (token.isBlank()) builder.build() else builder.header("Authorization", "Bearer $token").build()
    }

    /**
     * An explicit token overrides the stored one, which logout uses; a blank token sends no
     * Authorization header.
     */
    private fun post(path: String, token: String? = null, body: String = "{}"): Request {
        val builder = Request.Builder()
            .url("${baseUrl().toString().trimEnd('/')}$path".toHttpUrl())
            .post(body.toRequestBody(jsonType))
        val actualToken = token ?: settings.state.value.token
        return if (actualToken.isBlank()) builder.build() else builder.header("Authorization", "Bearer $actualToken").build()
    }


    /**
     * Adds the header in place on the given builder and returns the same builder for chaining.
     */
    private fun authorized(builder: Request.Builder): Request.Builder {
        val token = settings.state.value.token
        if (token.isNotBlank()) builder.header("Authorization", "Bearer $token")
        return builder
    }

    /**
     * Shared path for the JSON calls: it returns the raw reply text for decode and raises on
     * network errors and non-success statuses.
     */
    private suspend fun execute(request: Request): String = withContext(Dispatchers.IO) {
        val response = try {
            regularClient.newCall(request).execute()
        } catch (error: IOException) {
            throw ApiException(0, networkMessage(error), error)
        }
        response.use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(res.code, errorMessage(res.code, text))
            text
        }
    }

    /**
     * The server's error.message is preferred, and a body that fails to parse is ignored.
     * Otherwise the fallback depends on the status, and unlisted statuses give the bare number, so
     * 500 yields "500".
     */
    private fun errorMessage(status: Int, text: String): String {
        val message = try { gson.fromJson(text, ServerErrorPayload::class.java)?.error?.message } catch (_: Exception) { null }
        if (!message.isNullOrBlank()) return message
        return when (status) {
            401 -> "登录已过期，请重新登录"
            403 -> ""
            404 -> "服务器接口不存在：请确认服务端已升级到 1.3.4，且地址没有多余路径或端口"
            429 -> "操作太频繁，请稍后再试"
            else -> "$status"
        }
    }

    /**
     * Appends the exception's detail when it has one; otherwise a generic message is used.
     */
    private fun networkMessage(error: IOException): String {
        val detail = error.message?.takeIf { it.isNotBlank() }
        return detail?.let { "连不上服务器：$it" } ?: "连不上服务器，请检查网络和地址"
    }

    /**
     * URLEncoder does form encoding, which turns spaces into "+", so the replace makes "a b" into
     * "a%20b". A literal "+" was already encoded as %2B and is left alone.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Reified so T::class.java is known. Gson returns null for empty text, and that becomes an
     * ApiException; an ApiException is rethrown unchanged, and any other parse failure is wrapped
     * with status 0.
     */
    private inline fun <reified T> decode(text: String): T = try {
        gson.fromJson(text, T::class.java) ?: throw ApiException(0, "服务器返回为空")
    } catch (error: Exception) {
        if (error is ApiException) throw error
        throw ApiException(0, "服务器返回了无法解析的数据", error)
    }
}

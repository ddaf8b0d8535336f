/*
 * The app's single source of truth while logged in: it logs in and out, loads the account's data
 * (bootstrap), keeps the server's event stream open with reconnects, and publishes everything the
 * screens show as StateFlows. Stream events update that state and are re-emitted as IncomingEvent
 * for the message service. Calls that can fail return Result, carrying ApiException's message.
 */
package com.obdavex.im.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response

class ChatRepository(
    private val store: SettingsStore,
    val api: ApiClient,
    private val scope: CoroutineScope,
) {
    private val gson = Gson()

    val settings: StateFlow<AppSettings> = store.state

    private val _connection = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connection: StateFlow<ConnectionState> = _connection.asStateFlow()
    private val _me = MutableStateFlow<User?>(null)
    val me: StateFlow<User?> = _me.asStateFlow()
    private val _storage = MutableStateFlow<StorageInfo?>(null)
    val storage: StateFlow<StorageInfo?> = _storage.asStateFlow()
    private val _friends = MutableStateFlow<List<User>>(emptyList())
    val friends: StateFlow<List<User>> = _friends.asStateFlow()
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()
    internal val _groups = MutableStateFlow<List<Group>>(emptyList())
    val groups: StateFlow<List<Group>> = _groups.asStateFlow()
    internal val _groupConversations = MutableStateFlow<List<GroupConversation>>(emptyList())
    val groupConversations: StateFlow<List<GroupConversation>> = _groupConversations.asStateFlow()
    private val _friendRequests = MutableStateFlow(FriendRequestsResponse())
    val friendRequests: StateFlow<FriendRequestsResponse> = _friendRequests.asStateFlow()
    private val _notifications = MutableStateFlow<List<PushNotification>>(emptyList())
    val notifications: StateFlow<List<PushNotification>> = _notifications.asStateFlow()
    private val _unreadNotifications = MutableStateFlow(0)
    val unreadNotifications: StateFlow<Int> = _unreadNotifications.asStateFlow()
    private val _apiKeys = MutableStateFlow<List<ApiKey>>(emptyList())
    val apiKeys: StateFlow<List<ApiKey>> = _apiKeys.asStateFlow()

    private val _events = MutableSharedFlow<IncomingEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<IncomingEvent> = _events.asSharedFlow()

    private val chats = ConcurrentHashMap<String, MutableStateFlow<ChatState>>()
    private val groupChats = ConcurrentHashMap<String, MutableStateFlow<ChatState>>()
    @Volatile private var activePeer: String? = null
    @Volatile private var activeGroup: String? = null

    /** Pending own messages get ids above every server id, so they sort last until replaced. */
    private val pendingIds = AtomicLong(PENDING_BASE)
    private var streamJob: Job? = null

    // ---- session ----

    suspend fun meta(server: String, allowCleartext: Boolean): Result<MetaResponse> =
        attempt { api.metaFor(server, allowCleartext) }

    /** Logs in, saves the session and starts the stream. */
    suspend fun login(server: String, username: String, password: String, allowCleartext: Boolean): Result<Unit> = attempt {
        val outcome = api.login(server, username, password, allowCleartext)
        val user = outcome.response.user ?: User(username = username)
        store.update {
            AppSettings(outcome.serverUrl, outcome.response.token, user.id, user.username, user.displayName, allowCleartext)
        }
        _me.value = user
        start()
    }

    /** Logs out on the server, stops the stream and clears the session and everything loaded. */
    suspend fun logout() {
        api.logout()
        disconnect()
        store.clearSession()
        clearState()
    }

    /** Starts the stream loop (ConnectLambda) unless it runs already or nobody is logged in. */
    @Synchronized
    fun start() {
        if (!settings.value.isLoggedIn || streamJob?.isActive == true) return
        @Suppress("UNCHECKED_CAST")
        streamJob = scope.launch(block = ConnectLambda(this, null) as suspend CoroutineScope.() -> Unit)
    }

    @Synchronized
    fun disconnect() {
        streamJob?.cancel()
        streamJob = null
        // Cancelling the call ends the blocking read of the stream on its own thread.
        api.cancelEvents()
        if (_connection.value != ConnectionState.AUTH_EXPIRED) _connection.value = ConnectionState.DISCONNECTED
    }

    /** Loads the account, friends, conversations, requests and groups in parallel (the Bootstrap*Lambda bodies). */
    @Suppress("UNCHECKED_CAST")
    suspend fun bootstrap() = coroutineScope {
        val me = async { (BootstrapMeLambda(this@ChatRepository, null) as suspend () -> MeResponse)() }
        val users = async { (BootstrapUsersLambda(this@ChatRepository, null) as suspend () -> List<User>)() }
        val conversations = async { (BootstrapConversationsLambda(this@ChatRepository, null) as suspend () -> List<Conversation>)() }
        val requests = async { (BootstrapFriendRequestsLambda(this@ChatRepository, null) as suspend () -> FriendRequestsResponse)() }
        val groups = async { (BootstrapGroupsLambda(this@ChatRepository, null) as suspend () -> GroupsResponse)() }
        me.await().let { _me.value = it.user; _storage.value = it.storage; _unreadNotifications.value = it.unreadNotifications }
        _friends.value = users.await()
        _conversations.value = conversations.await().sortedWith(ChatRepositoryUpdateConversationComparator())
        _friendRequests.value = requests.await()
        groups.await().let {
            _groups.value = it.groups
            _groupConversations.value = it.conversations.sortedWith(ChatRepositoryUpdateGroupConversationComparator())
        }
    }

    /**
     * Keeps the event stream open while logged in: connect, reload everything, read events; after a
     * drop, RECONNECTING and a growing delay. A 401 ends the session (AUTH_EXPIRED).
     */
    suspend fun streamLoop() {
        var failures = 0
        while (currentCoroutineContext().isActive) {
            val token = settings.value.token
            if (token.isBlank()) return
            _connection.value = if (failures == 0) ConnectionState.CONNECTING else ConnectionState.RECONNECTING
            try {
                val response = withContext(Dispatchers.IO) { api.openEvents(token) }
                response.use {
                    bootstrap()
                    failures = 0
                    readEvents(it)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                if (e.status == 401) {
                    expireSession()
                    return
                }
            } catch (_: Exception) {
                // a dropped stream is retried below
            }
            if (!currentCoroutineContext().isActive || settings.value.token != token) return
            failures++
            _connection.value = ConnectionState.RECONNECTING
            delay(minOf(30_000L, 500L shl minOf(failures, 6)))
        }
    }

    private fun expireSession() {
        store.clearSession()
        clearState()
        _connection.value = ConnectionState.AUTH_EXPIRED
    }

    private fun clearState() {
        activePeer = null
        activeGroup = null
        chats.clear()
        groupChats.clear()
        _me.value = null
        _storage.value = null
        _friends.value = emptyList()
        _conversations.value = emptyList()
        _groups.value = emptyList()
        _groupConversations.value = emptyList()
        _friendRequests.value = FriendRequestsResponse()
        _notifications.value = emptyList()
        _unreadNotifications.value = 0
        _apiKeys.value = emptyList()
    }

    /** Reads server-sent events line by line until the stream ends. */
    private suspend fun readEvents(response: Response) = withContext(Dispatchers.IO) {
        val source = response.body?.source() ?: return@withContext
        var event = "message"
        val data = StringBuilder()
        while (isActive) {
            val line = source.readUtf8Line() ?: break
            when {
                line.isEmpty() -> {
                    if (data.isNotEmpty()) handleEvent(event, data.toString())
                    event = "message"
                    data.clear()
                }
                line.startsWith(":") -> {}
                line.startsWith("event:") -> event = line.substringAfter(':').trim()
                line.startsWith("data:") -> {
                    if (data.isNotEmpty()) data.append('\n')
                    data.append(line.substringAfter(':').trimStart())
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun handleEvent(event: String, data: String) {
        when (event) {
            "ready" -> _connection.value = ConnectionState.CONNECTED
            "message" -> gson.fromJson(data, MessageEnvelope::class.java).message?.let { m ->
                applyMessage(m)
                val mine = m.fromUserId == settings.value.userId
                val sender = m.fromUser?.name ?: userName(m.fromUserId)
                val groupId = m.groupId
                if (groupId != null) {
                    val groupName = _groups.value.find { it.id == groupId }?.name.orEmpty()
                    _events.emit(IncomingEvent.GroupMessage(m, groupId, groupName, sender, mine))
                } else {
                    _events.emit(IncomingEvent.NewMessage(m, if (mine) m.toUserId else m.fromUserId, sender, mine))
                }
            }
            "recall" -> gson.fromJson(data, RecallEnvelope::class.java).message?.let { m ->
                val myId = settings.value.userId
                applyRecall(m, m.groupId ?: if (m.fromUserId == myId) m.toUserId else m.fromUserId)
                _events.emit(IncomingEvent.MessageRecalled(m))
            }
            "notification" -> gson.fromJson(data, NotificationEnvelope::class.java).notification?.let { n ->
                _notifications.update { list -> listOf(n) + list.filterNot { it.id == n.id } }
                _unreadNotifications.update { it + 1 }
                _events.emit(IncomingEvent.NewPush(n))
            }
            "profile" -> gson.fromJson(data, ProfileEnvelope::class.java).user?.let { applyProfile(it) }
            "friend" -> {
                val json = gson.fromJson(data, JsonObject::class.java)
                val name = gson.fromJson(json.get("user"), User::class.java)?.name.orEmpty()
                scope.launch(block = HandleFriendChangedLambda(this, null) as suspend CoroutineScope.() -> Unit)
                _events.emit(IncomingEvent.FriendChanged(friendText(json.get("action")?.asString, name)))
            }
            "group" -> {
                val json = gson.fromJson(data, JsonObject::class.java)
                val name = gson.fromJson(json.get("group"), Group::class.java)?.name.orEmpty()
                scope.launch(block = HandleGroupChangedLambda(this, null) as suspend CoroutineScope.() -> Unit)
                _events.emit(IncomingEvent.GroupChanged(groupText(json.get("action")?.asString, name)))
            }
        }
    }

    private fun friendText(action: String?, name: String) = when (action) {
        "request" -> "$name 请求添加你为好友"
        "accepted" -> "你和 $name 已成为好友"
        "declined" -> "$name 拒绝了你的好友请求"
        "removed" -> "你和 $name 已不再是好友"
        else -> "好友列表有变化"
    }

    private fun groupText(action: String?, name: String) = when (action) {
        "created" -> "你已加入群聊「$name」"
        "members" -> "群聊「$name」有新成员"
        "removed" -> "群聊「$name」有成员被移出"
        "left" -> "有成员退出了群聊「$name」"
        "deleted" -> "群聊「$name」已解散"
        else -> "群聊有变化"
    }

    private fun userName(id: String): String =
        (_friends.value.find { it.id == id } ?: _me.value?.takeIf { it.id == id })?.name ?: id

    private fun applyProfile(user: User) {
        if (user.id == settings.value.userId) {
            _me.value = user
            store.update { it.copy(displayName = user.displayName) }
        }
        _friends.update { list -> list.map { if (it.id == user.id) user else it } }
        _conversations.update { list -> list.map { if (it.peer.id == user.id) it.copy(peer = user) else it } }
    }

    // ---- chats ----

    fun chat(peerId: String): StateFlow<ChatState> = chatFlow(peerId).asStateFlow()
    fun groupChat(groupId: String): StateFlow<ChatState> = groupChatFlow(groupId).asStateFlow()

    private fun chatFlow(peerId: String) = chats.getOrPut(peerId) { MutableStateFlow(ChatState()) }
    private fun groupChatFlow(groupId: String) = groupChats.getOrPut(groupId) { MutableStateFlow(ChatState()) }

    /** The open direct chat: loads its history once and marks it read; null when none is open. */
    fun setActivePeer(peerId: String?) {
        activePeer = peerId
        if (peerId == null) return
        scope.launch {
            if (chatFlow(peerId).value.messages.isEmpty()) loadChat(peerId)
            markRead(peerId)
        }
    }

    fun setActiveGroup(groupId: String?) {
        activeGroup = groupId
        if (groupId == null) return
        scope.launch {
            if (groupChatFlow(groupId).value.messages.isEmpty()) loadGroupChat(groupId)
            markGroupRead(groupId)
        }
    }

    private suspend fun loadChat(peerId: String) =
        loadPage(chatFlow(peerId), null, LoadChatMessageIdComparator()) { api.messages(peerId, it) }

    private suspend fun loadGroupChat(groupId: String) =
        loadPage(groupChatFlow(groupId), null, LoadGroupChatMessageIdComparator()) { api.groupMessages(groupId, it) }

    /** Loads the page before the oldest message shown. */
    suspend fun loadOlder(peerId: String) {
        val flow = chatFlow(peerId)
        loadPage(flow, startOlder(flow) ?: return, LoadOlderMessageIdComparator()) { api.messages(peerId, it) }
    }

    suspend fun loadOlderGroup(groupId: String) {
        val flow = groupChatFlow(groupId)
        loadPage(flow, startOlder(flow) ?: return, LoadOlderGroupMessageIdComparator()) { api.groupMessages(groupId, it) }
    }

    /** Marks the flow as loading older messages and returns the id to page before, or null when there is nothing to load. */
    @Synchronized
    private fun startOlder(flow: MutableStateFlow<ChatState>): Long? {
        val st = flow.value
        if (st.loadingOlder || !st.hasMore) return null
        val oldest = st.messages.firstOrNull { it.id < PENDING_BASE }?.id ?: return null
        flow.value = st.copy(loadingOlder = true)
        return oldest
    }

    /**
     * Loads the newest page (before == null) or the one before an id and merges it in; messages the
     * stream delivered meanwhile win over the page's older copies.
     */
    private suspend fun loadPage(
        flow: MutableStateFlow<ChatState>, before: Long?, order: Comparator<Message>, fetch: suspend (Long?) -> MessagesResponse,
    ) {
        if (before == null) flow.update { it.copy(loading = true, error = null) }
        val result = attempt { fetch(before) }
        flow.update { st ->
            result.fold(
                { page -> st.copy(messages = (st.messages + page.messages).distinctBy { it.id }.sortedWith(order), hasMore = page.hasMore) },
                { e -> st.copy(error = e.message) },
            ).copy(loading = false, loadingOlder = false)
        }
    }

    private suspend fun markRead(peerId: String) {
        attempt { api.markRead(peerId) }.onSuccess {
            _conversations.update { list -> list.map { if (it.peer.id == peerId) it.copy(unread = 0) else it } }
        }
    }

    private suspend fun markGroupRead(groupId: String) {
        attempt { api.markGroupRead(groupId) }.onSuccess {
            _groupConversations.update { list -> list.map { if (it.group.id == groupId) it.copy(unread = 0) else it } }
        }
    }

    suspend fun sendText(peerId: String, text: String, quoteId: Long? = null): Result<Message> =
        send(peerId, null, "text", text, null, quoteId) { clientId -> api.sendMessage(peerId, text, clientId, quoteId = quoteId) }

    suspend fun sendGroupText(groupId: String, text: String, quoteId: Long? = null): Result<Message> =
        send(null, groupId, "text", text, null, quoteId) { clientId -> api.sendGroupMessage(groupId, text, clientId, quoteId = quoteId) }

    /** Uploads a file, then sends it to the group when groupId is set, else to the peer. */
    suspend fun sendMedia(peerId: String?, groupId: String?, file: File, kind: String, mime: String, filename: String, duration: Int = 0): Result<Message> =
        send(peerId, groupId, kind, "", MediaInfo(kind = kind, filename = filename, mime = mime, size = file.length(), duration = duration), null) { clientId ->
            val media = api.uploadMedia(file, kind, filename, mime, duration)
            if (groupId != null) api.sendGroupMessage(groupId, "", clientId, kind, media.id)
            else api.sendMessage(peerId.orEmpty(), "", clientId, kind, media.id)
        }

    /**
     * Shows a pending message with a new clientId, runs the call, then puts the server's message in
     * its place (or drops the pending one on failure).
     */
    private suspend fun send(
        peerId: String?, groupId: String?, type: String, text: String, media: MediaInfo?, quoteId: Long?,
        call: suspend (String) -> Message,
    ): Result<Message> {
        val flow = if (groupId != null) groupChatFlow(groupId) else chatFlow(peerId.orEmpty())
        val replace = if (groupId != null) ChatRepositoryReplaceGroupMessageComparator() else ChatRepositoryReplaceMessageComparator()
        val clientId = UUID.randomUUID().toString()
        val quote = quoteId?.let { id -> flow.value.messages.find { it.id == id } }
            ?.let { QuoteInfo(it.id, it.fromUserId, it.type, it.text, it.recalled) }
        val pending = Message(
            id = pendingIds.incrementAndGet(), fromUserId = settings.value.userId, toUserId = peerId.orEmpty(),
            groupId = groupId, fromUser = _me.value, quote = quote, type = type, text = text, media = media,
            sentAt = Instant.now().toString(), clientId = clientId,
        )
        flow.update { it.copy(messages = (it.messages + pending).sortedWith(replace), sending = true, error = null) }
        val result = attempt { call(clientId) }
        flow.update { st ->
            val rest = st.messages.filterNot { it.clientId == clientId }
            result.fold(
                { m -> st.copy(messages = (rest.filterNot { it.id == m.id } + m).sortedWith(replace), sending = false) },
                { e -> st.copy(messages = rest, sending = false, error = e.message) },
            )
        }
        result.onSuccess { applyMessage(it) }
        return result
    }

    /**
     * Puts a server message into its chat (replacing a pending one with the same clientId) and
     * moves its conversation to the top; an incoming message in the open chat is marked read.
     */
    private fun applyMessage(m: Message) {
        val myId = settings.value.userId
        val mine = m.fromUserId == myId
        val groupId = m.groupId
        if (groupId != null) {
            groupChats[groupId]?.update { it.copy(messages = merge(it.messages, m, AppendGroupMessageComparator())) }
            val active = activeGroup == groupId
            var known = false
            _groupConversations.update { list ->
                list.map {
                    if (it.group.id != groupId) it else {
                        known = true
                        it.copy(lastMessage = m, unread = if (mine || active) it.unread else it.unread + 1)
                    }
                }.sortedWith(ChatRepositoryUpdateGroupConversationComparator())
            }
            if (!known) refreshGroupsLater()
            if (active && !mine) scope.launch { markGroupRead(groupId) }
        } else {
            val peerId = if (mine) m.toUserId else m.fromUserId
            chats[peerId]?.update { it.copy(messages = merge(it.messages, m, AppendMessageComparator())) }
            val active = activePeer == peerId
            _conversations.update { list ->
                val old = list.find { it.peer.id == peerId }
                val peer = old?.peer ?: _friends.value.find { it.id == peerId } ?: m.fromUser?.takeIf { !mine } ?: User(id = peerId)
                val unread = (old?.unread ?: 0) + if (mine || active) 0 else 1
                (list.filterNot { it.peer.id == peerId } + Conversation(peer, m, unread, old?.readUpTo ?: 0L))
                    .sortedWith(ChatRepositoryUpdateConversationComparator())
            }
            if (active && !mine) scope.launch { markRead(peerId) }
        }
    }

    private fun merge(list: List<Message>, m: Message, comparator: Comparator<Message?>): List<Message> {
        if (list.any { it.id == m.id && it.recalled && !m.recalled }) return list
        return (list.filterNot { it.id == m.id || (m.clientId != null && it.clientId == m.clientId) } + m).sortedWith(comparator)
    }

    /** Shows a recalled message in the chat with targetId (a peer or a group) and in the conversation lists. */
    private fun applyRecall(m: Message, targetId: String) {
        val flow = if (m.groupId != null) groupChats[targetId] else chats[targetId]
        flow?.update { st -> st.copy(messages = st.messages.map { if (it.id == m.id) m else if (it.quote?.id == m.id) it.copy(quote = it.quote.copy(recalled = true, text = "")) else it }) }
        _conversations.update { list -> list.map { if (it.lastMessage?.id == m.id) it.copy(lastMessage = m) else it } }
        _groupConversations.update { list -> list.map { if (it.lastMessage?.id == m.id) it.copy(lastMessage = m) else it } }
    }

    /** Recalls one of the caller's messages in the chat with targetId (a peer or a group). */
    suspend fun recallMessage(targetId: String, messageId: Long): Result<Message> =
        attempt { api.recallMessage(messageId) }.onSuccess { applyRecall(it, targetId) }

    suspend fun forwardMessage(messageId: Long, targetUserId: String? = null, targetGroupId: String? = null): Result<Message> =
        attempt { api.forwardMessage(messageId, targetUserId, targetGroupId) }.onSuccess { applyMessage(it) }

    // ---- contacts ----

    /** Reloads friends and friend requests (run by HandleFriendChangedLambda on friend events). */
    suspend fun refreshSocial() = coroutineScope {
        val users = async { api.users() }
        val requests = async { api.friendRequests() }
        _friends.value = users.await().users
        _friendRequests.value = requests.await()
    }

    suspend fun searchUser(username: String): Result<SearchUserResponse> = attempt { api.searchUser(username.trim()) }

    suspend fun requestFriend(username: String): Result<FriendActionResponse> =
        attempt { api.requestFriend(username.trim()).also { refreshSocial() } }

    suspend fun acceptFriend(requestId: String): Result<AcceptFriendResponse> =
        attempt { api.acceptFriend(requestId).also { refreshSocial() } }

    suspend fun declineFriend(requestId: String): Result<Unit> = attempt { api.declineFriend(requestId); refreshSocial() }

    suspend fun removeFriend(userId: String): Result<Unit> = attempt { api.removeFriend(userId); refreshSocial() }

    // ---- groups ----

    suspend fun createGroup(name: String, memberIds: List<String>): Result<Group> =
        attempt { api.createGroup(name, memberIds).also { refreshGroups() } }

    suspend fun addGroupMembers(groupId: String, memberIds: List<String>): Result<Group> =
        attempt { api.addGroupMembers(groupId, memberIds).also { refreshGroups() } }

    suspend fun removeGroupMember(groupId: String, userId: String): Result<Unit> =
        attempt { api.removeGroupMember(groupId, userId); refreshGroups() }

    suspend fun leaveGroup(groupId: String): Result<Unit> = attempt {
        api.leaveGroup(groupId)
        groupChats.remove(groupId)
        refreshGroups()
    }

    /** Runs HandleGroupChangedLambda's reload of groups and group conversations here and now. */
    @Suppress("UNCHECKED_CAST")
    private suspend fun refreshGroups() = coroutineScope {
        (HandleGroupChangedLambda(this@ChatRepository, null) as suspend CoroutineScope.() -> Unit)(this)
    }

    private fun refreshGroupsLater() {
        scope.launch { refreshGroups() }
    }

    // ---- notifications, profile, keys ----

    suspend fun refreshNotifications(): Result<Unit> = attempt {
        val response = api.notifications()
        _notifications.value = response.notifications
        _unreadNotifications.value = response.unread
    }

    /** Marks the given notifications read, or all of them when ids is null. */
    suspend fun markNotificationsRead(ids: List<String>? = null): Result<Unit> = attempt {
        api.markNotificationsRead(ids)
        val now = Instant.now().toString()
        _notifications.update { list -> list.map { if (it.readAt == null && (ids == null || it.id in ids)) it.copy(readAt = now) else it } }
        _unreadNotifications.value = _notifications.value.count { it.readAt == null }
    }

    suspend fun refreshMe(): Result<Unit> = attempt {
        val response = api.me()
        response.user?.let { applyProfile(it) }
        _storage.value = response.storage
        _unreadNotifications.value = response.unreadNotifications
    }

    suspend fun updateDisplayName(name: String): Result<User> = attempt { api.updateDisplayName(name.trim()).also { applyProfile(it) } }

    suspend fun uploadAvatar(file: File): Result<User> = attempt {
        api.uploadAvatar(file).also { applyProfile(it) }.also { refreshMe() }
    }

    suspend fun changePassword(oldPassword: String, newPassword: String): Result<Unit> =
        attempt { api.changePassword(oldPassword, newPassword) }

    suspend fun refreshKeys(): Result<Unit> = attempt { _apiKeys.value = api.keys().keys }

    suspend fun createKey(name: String): Result<CreateKeyResponse> = attempt { api.createKey(name.trim()).also { refreshKeys() } }

    suspend fun revokeKey(id: String): Result<Unit> = attempt { api.revokeKey(id); refreshKeys() }

    /** Runs a call as a Result, letting cancellation through. */
    private inline fun <T> attempt(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    internal companion object {
        const val PENDING_BASE = Long.MAX_VALUE / 2
    }
}

/*
 * The repository's jobs against the server stand-in: two or three accounts, each through its own
 * ChatRepository, see each other's changes arrive through the event stream.
 */
package com.obdavex.im

import com.obdavex.im.data.ChatRepository
import com.obdavex.im.data.ConnectionState
import com.obdavex.im.data.IncomingEvent
import com.obdavex.stub.StubServer
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric, which supplies the Android classes the repository needs on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    @get:Rule val app = AppRule(loggedIn = "alice")
    private val alice get() = app.repo
    private val ChatRepository.id get() = settings.value.userId

    /**
     * Starts collecting UNDISPATCHED, so the subscription is in place before the list is returned
     * and no event emitted afterwards is missed. The list is synchronized because the IO collector
     * appends to it while the test thread reads it.
     */
    private fun eventsOf(repo: ChatRepository): MutableList<IncomingEvent> =
        Collections.synchronizedList(mutableListOf<IncomingEvent>()).also { list ->
            CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) { repo.events.collect { list += it } }
        }

    @Test fun loginSavesTheSessionAndRejectsBadInput() = runBlocking {
        assertEquals(app.server.url, alice.settings.value.serverUrl)
        assertEquals("alice", alice.me.value?.username)
        // A whitespace-only address fails with the repository's own message.
        assertEquals("请填写服务器地址", alice.login(" ", "alice", PASSWORD, true).exceptionOrNull()?.message)
        assertTrue(alice.login(app.server.url, "alice", PASSWORD, false).exceptionOrNull()?.message.orEmpty().contains("HTTP"))
        assertTrue(alice.login(app.server.url, "alice", "wrong", true).isFailure)
        // The failed attempts above leave the existing session logged in.
        assertTrue(alice.settings.value.isLoggedIn)
    }

    @Test fun directMessagesArriveLiveAndTheEchoReplacesThePendingOne() = runBlocking {
        val bob = app.account("bob")
        val carol = app.account("carol")
        app.befriend(alice, bob)
        app.befriend(carol, bob)
        val bobEvents = eventsOf(bob)
        alice.setActivePeer(bob.id)
        val sent = alice.sendText(bob.id, "你好").getOrThrow()
        // Right after sending, the chat holds exactly the returned message, before any echo
        // arrives from the stream.
        assertEquals(listOf(sent), alice.chat(bob.id).value.messages)
        eventually { bobEvents.any { it is IncomingEvent.NewMessage && !it.mine && it.senderName == "alice" } }
        // Bob is not viewing alice's chat yet, so the message counts as unread.
        eventually { bob.conversations.value.firstOrNull()?.unread == 1 }
        carol.sendText(bob.id, "在吗").getOrThrow()
        // Conversations are ordered most recent first, so carol's later message puts her ahead of
        // alice.
        eventually { bob.conversations.value.map { it.peer.username } == listOf("carol", "alice") }
        bob.setActivePeer(alice.id)
        eventually { bob.chat(alice.id).value.messages.map { it.text } == listOf("你好") }
        // Opening the conversation clears its unread count.
        eventually { bob.conversations.value.first { it.peer.id == alice.id }.unread == 0 }
        // There is still one message once the echo has arrived, so the echo replaced the pending
        // copy instead of being added to it.
        eventually { alice.chat(bob.id).value.messages.size == 1 }
    }

    @Test fun olderPagesLoadBeforeTheOldestShown() = runBlocking {
        val bob = app.account("bob")
        app.befriend(alice, bob)
        repeat(55) { alice.sendText(bob.id, "m$it").getOrThrow() }
        bob.setActivePeer(alice.id)
        // There are 55 messages, but the first page holds 50, with more left.
        eventually { bob.chat(alice.id).value.messages.size == 50 }
        assertTrue(bob.chat(alice.id).value.hasMore)
        // Checked without eventually, so loadOlder has merged the older page by the time it
        // returns. The 5 oldest go in front, giving m0 to m54 in order.
        bob.loadOlder(alice.id)
        val chat = bob.chat(alice.id).value
        assertEquals((0 until 55).map { "m$it" }, chat.messages.map { it.text })
        assertFalse(chat.hasMore)
    }

    @Test fun onlyTheSenderRecallsAndForwardsReachTheTarget() = runBlocking {
        val bob = app.account("bob")
        app.befriend(alice, bob)
        bob.setActivePeer(alice.id)
        val m = alice.sendText(bob.id, "秘密").getOrThrow()
        // Bob is the recipient, not the sender, so his recall fails.
        assertTrue(bob.recallMessage(alice.id, m.id).isFailure)
        alice.recallMessage(bob.id, m.id).getOrThrow()
        // The recalled message stays in the list, flagged, rather than being removed.
        eventually { bob.chat(alice.id).value.messages.singleOrNull()?.recalled == true }
        val reply = bob.sendText(alice.id, "看这个").getOrThrow()
        val group = alice.createGroup("转发组", listOf(bob.id)).getOrThrow()
        bob.setActiveGroup(group.id)
        alice.forwardMessage(reply.id, targetGroupId = group.id).getOrThrow()
        // The forwarded copy carries the forwarder, alice, as its sender even though bob wrote it.
        eventually { bob.groupChat(group.id).value.messages.map { it.text to it.fromUserId } == listOf("看这个" to alice.id) }
    }

    @Test fun friendRequestsAreDeclinedAcceptedAutoAcceptedAndRemoved() = runBlocking {
        val bob = app.account("bob")
        val bobEvents = eventsOf(bob)
        alice.requestFriend("bob").getOrThrow()
        eventually { bob.friendRequests.value.incoming.singleOrNull()?.user?.username == "alice" }
        eventually { bobEvents.any { it is IncomingEvent.FriendChanged } }
        // Declining also removes the request from alice's outgoing list.
        bob.declineFriend(bob.friendRequests.value.incoming.single().id).getOrThrow()
        eventually { alice.friendRequests.value.outgoing.isEmpty() }
        alice.requestFriend("bob").getOrThrow()
        eventually { bob.friendRequests.value.incoming.isNotEmpty() }
        // Bob's request to alice, made while her request to him is pending, is accepted at once.
        assertTrue(bob.requestFriend("alice").getOrThrow().autoAccepted)
        eventually { alice.friends.value.map { it.username } == listOf("bob") }
        bob.removeFriend(alice.id).getOrThrow()
        eventually { alice.friends.value.isEmpty() }
        // An unknown username fails.
        assertTrue(alice.requestFriend("nobody").isFailure)
    }

    @Test fun onlyTheOwnerRemovesMembersAndGroupEventsRefreshTheLists() = runBlocking {
        val bob = app.account("bob")
        val carol = app.account("carol")
        app.befriend(alice, bob)
        app.befriend(alice, carol)
        val bobEvents = eventsOf(bob)
        val group = alice.createGroup("项目组", listOf(bob.id, carol.id)).getOrThrow()
        // Three members: the owner alice plus the two invited.
        eventually { bob.groups.value.singleOrNull()?.members?.size == 3 }
        // Bob, a plain member, cannot remove carol.
        assertTrue(bob.removeGroupMember(group.id, carol.id).isFailure)
        alice.removeGroupMember(group.id, carol.id).getOrThrow()
        // The removed member's own group list empties as well.
        eventually { bob.groups.value.single().members.size == 2 && carol.groups.value.isEmpty() }
        alice.sendGroupText(group.id, "大家好").getOrThrow()
        eventually { bobEvents.any { it is IncomingEvent.GroupMessage && it.groupName == "项目组" && it.senderName == "alice" } }
        eventually { bob.groupConversations.value.single().unread == 1 }
        bob.leaveGroup(group.id).getOrThrow()
        // After bob leaves, only the owner remains.
        eventually { alice.groups.value.single().members.map { it.user.username } == listOf("alice") }
    }

    @Test fun apiKeysPushNotificationsUntilRevoked() = runBlocking {
        val events = eventsOf(alice)
        val token = alice.createKey("监控").getOrThrow().token
        // The stored prefix is the token's first 8 characters.
        assertEquals(token.take(8), alice.apiKeys.value.single().prefix)
        // app.push returns the HTTP status of a push sent with the key's token.
        assertEquals(200, app.push(token))
        eventually { alice.unreadNotifications.value == 1 && events.any { it is IncomingEvent.NewPush } }
        assertEquals("磁盘告警", alice.notifications.value.single().title)
        alice.markNotificationsRead().getOrThrow()
        // Read without eventually: marking as read zeroes the counter before the call returns.
        assertEquals(0, alice.unreadNotifications.value)
        alice.revokeKey(alice.apiKeys.value.single().id).getOrThrow()
        // The revoked token is refused with 401.
        assertEquals(401, app.push(token))
        assertTrue(alice.apiKeys.value.isEmpty())
    }

    @Test fun profilePasswordAndAvatarChangesReachFriends() = runBlocking {
        val bob = app.account("bob")
        app.befriend(alice, bob)
        alice.updateDisplayName("小爱").getOrThrow()
        eventually { bob.friends.value.single().displayName == "小爱" }
        assertTrue(alice.changePassword("wrong", "newpass1").isFailure)
        alice.changePassword(PASSWORD, "newpass1").getOrThrow()
        // Bob's repository serves only as a second client that logs in as alice with the new
        // password.
        assertTrue(bob.login(app.server.url, "alice", "newpass1", true).isSuccess)
        // The file holds 300 arbitrary bytes; the test checks only that the upload succeeds and
        // counts them.
        val jpeg = File.createTempFile("avatar", ".jpg").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        assertTrue(alice.uploadAvatar(jpeg).getOrThrow().avatarUrl!!.isNotBlank())
        // Storage use equals the uploaded size exactly.
        assertEquals(300L, alice.storage.value?.usedBytes)
    }

    @Test fun aDroppedStreamReconnectsAndA401EndsTheSession() {
        val port = app.server.port
        app.server.stop()
        eventually { alice.connection.value == ConnectionState.RECONNECTING }
        app.server = StubServer(port, listOf("alice" to PASSWORD)).start()
        eventually { alice.connection.value == ConnectionState.AUTH_EXPIRED }
        assertFalse(alice.settings.value.isLoggedIn)
    }

    @Test fun logoutEndsTheSessionOnTheServer() = runBlocking {
        // Read before logout, which clears it from the settings.
        val token = alice.settings.value.token
        alice.logout()
        assertFalse(alice.settings.value.isLoggedIn)
        assertEquals(ConnectionState.DISCONNECTED, alice.connection.value)
        // A direct call with the old token gets 401, so logout also ended the token on the server,
        // not just locally.
        val code = OkHttpClient().newCall(Request.Builder().url(app.server.url + "/api/me").header("Authorization", "Bearer $token").build()).execute().use { it.code }
        assertEquals(401, code)
    }
}

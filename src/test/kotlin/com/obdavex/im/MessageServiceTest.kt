/*
 * The message service as the host runs it: while the UI is hidden, others' messages, pushes and
 * friend events become system notifications whose taps open the right chat; logout stops it.
 */
package com.obdavex.im

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obdavex.im.core.AppGraph
import com.obdavex.im.sync.MessageService
import com.obdavex.im.sync.Notifier
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageServiceTest {
    private val app = AppRule(loggedIn = "alice")
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * This is a getter, so each read asks the shadow NotificationManager again and sees
     * notifications posted since the last read.
     */
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Matches on the channel and a substring of the notification's EXTRA_TEXT, so a text can be
     * found inside a longer line such as a friend-request sentence.
     */
    private fun posted(channel: String, text: String) =
        posted.filter { it.channelId == channel && it.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(text) }

    @Test fun othersMessagesPushesAndFriendEventsNotifyOnlyWhileTheUiIsHidden() = runBlocking {
        val bob = app.account("bob")
        app.befriend(app.repo, bob)
        val aliceId = app.repo.settings.value.userId
        // The service is started before any message is sent, so it is already running when the
        // test's messages arrive.
        Robolectric.buildService(MessageService::class.java).create().startCommand(0, 1)
        // While uiVisible is true, bob's first message must reach the repository without a
        // notification. The count of exactly one message notification further down checks this.
        AppGraph.uiVisible = true
        bob.sendText(aliceId, "看得见").getOrThrow()
        eventually { app.repo.conversations.value.firstOrNull()?.lastMessage?.text == "看得见" }
        AppGraph.uiVisible = false
        // alice's own message, sent while the UI is hidden, must not notify either. The same count
        // of one covers it.
        app.repo.sendText(bob.settings.value.userId, "我自己发的").getOrThrow()
        bob.sendText(aliceId, "你好").getOrThrow()
        eventually { posted(Notifier.MESSAGE_CHANNEL, "你好").size == 1 }
        assertEquals(1, posted.count { it.channelId == Notifier.MESSAGE_CHANNEL })

        // A push made with one of alice's API keys must land on the push channel, found by its
        // body text.
        val key = app.repo.createKey("告警").getOrThrow().token
        app.push(key, "备份完成", "共 3 个文件")
        eventually { posted(Notifier.PUSH_CHANNEL, "共 3 个文件").size == 1 }
        app.account("carol").requestFriend("alice").getOrThrow()
        eventually { posted(Notifier.MESSAGE_CHANNEL, "carol 请求添加你为好友").size == 1 }
        // savedIntent is the Intent wrapped by the PendingIntent; for a friend request it must
        // point at the contacts tab.
        val tab = shadowOf(posted(Notifier.MESSAGE_CHANNEL, "carol").single().contentIntent).savedIntent
        assertEquals("contacts", tab.getStringExtra(MainActivity.EXTRA_TAB))
    }

    @Test fun aTapOpensTheChatAndLogoutStopsTheService() = runBlocking {
        val bob = app.account("bob")
        app.befriend(app.repo, bob)
        // get() keeps the service instance so that isStoppedBySelf can be checked after logout.
        val service = Robolectric.buildService(MessageService::class.java).create().startCommand(0, 1).get()
        AppGraph.uiVisible = false
        bob.sendText(app.repo.settings.value.userId, "点我打开").getOrThrow()
        eventually { posted(Notifier.MESSAGE_CHANNEL, "点我打开").isNotEmpty() }
        val tap = shadowOf(posted(Notifier.MESSAGE_CHANNEL, "点我打开").single().contentIntent).savedIntent
        assertEquals(bob.settings.value.userId, tap.getStringExtra(MainActivity.EXTRA_PEER_ID))

        // Launching MainActivity with the tapped intent must open bob's chat, shown by the message
        // and the input hint.
        ActivityScenario.launch<MainActivity>(tap).use {
            compose.waitForText("点我打开")
            compose.waitForText("输入消息")
            // The service had been built directly, not through startService, so the next started
            // service here comes from the activity itself.
            assertEquals(MessageService::class.java.name, shadowOf(context as android.app.Application).nextStartedService.component?.className)
            // Logging out must make the service stop itself and leave AppGraph's settings logged
            // out.
            app.repo.logout()
            eventually { shadowOf(service).isStoppedBySelf }
            assertTrue(!AppGraph.settings.state.value.isLoggedIn)
        }
    }
}

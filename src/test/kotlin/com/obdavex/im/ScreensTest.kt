/*
 * The screens outside the chat, driven as a user would through the real MainActivity against the
 * server stand-in; each test checks what the server or another account sees.
 */
package com.obdavex.im

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.obdavex.im.core.AppGraph
import com.obdavex.im.data.ChatRepository
import com.obdavex.im.sync.MessageService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The logged-out variant: AppRule gets no account, so the activity opens on the login screen.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTestLoggedOutTest {
    private val app = AppRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test fun loginShowsErrorsThenTheMainScreenAndStartsTheService() {
        // An empty server address fails first; the real HTTP URL without the cleartext switch
        // fails next with the HTTP warning.
        compose.loginThroughUi("", "alice", PASSWORD, allowCleartext = false)
        compose.waitForText("请填写服务器地址")
        compose.loginThroughUi(app.server.url, "alice", PASSWORD, allowCleartext = false)
        compose.waitForText("服务器使用 HTTP")
        // allowCleartext defaults to true here, so this call flips the cleartext switch on. Only
        // the password is wrong now.
        compose.loginThroughUi(app.server.url, "alice", "wrong")
        compose.waitForText("用户名或密码错误")
        // allowCleartext is false because the switch is already on from the previous call;
        // clicking it again would flip it back off.
        compose.loginThroughUi(app.server.url, "alice", PASSWORD, allowCleartext = false)
        compose.waitForText("在线")
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService
        assertEquals(MessageService::class.java.name, started?.component?.className)
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = AppRule(loggedIn = "alice")
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * AppRule runs first, so alice's session is saved before the activity launches and the login
     * screen is skipped.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)
    private val ChatRepository.id get() = settings.value.userId

    private fun tab(key: String) = compose.onNodeWithTag("tab_$key").performClick()
    /**
     * Fields are found by their label text; performTextReplacement replaces whatever they hold.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * onNode needs exactly one scrollable node on screen. It scrolls that node until the target is
     * composed, then taps it.
     */
    private fun scrollTap(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        tap(text)
    }
    /**
     * Unlike waitForText, this matches whole texts only, so an unread badge "1" is not satisfied
     * by other text that merely contains a 1.
     */
    private fun waitExact(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    @Test fun aSavedSessionOpensTheMainScreen() {
        compose.waitForText("在线")
        assertEquals(0, compose.onAllNodesWithText("账号登录").fetchSemanticsNodes().size)
    }

    @Test fun conversationsShowPreviewAndUnreadLive() = runBlocking {
        val bob = app.account("bob")
        app.befriend(app.repo, bob)
        compose.waitForText("暂无会话")
        bob.sendText(app.repo.id, "晚上见").getOrThrow()
        compose.waitForText("晚上见")
        // The unread badge is 1 after bob's first message and 2 after his second.
        waitExact("1")
        bob.sendText(app.repo.id, "带伞").getOrThrow()
        compose.waitForText("带伞")
        waitExact("2")
    }

    @Test fun contactsSearchRequestAcceptAndRemove() = runBlocking {
        val bob = app.account("bob")
        val carol = app.account("carol")
        tab("contacts")
        type("搜索用户名", "bob")
        tap("搜索")
        compose.waitForText("@bob · 未添加")
        tap("添加好友")
        compose.waitForText("已发送请求")
        // The request must reach bob's repository as an incoming request from alice.
        eventually { bob.friendRequests.value.incoming.any { it.user.username == "alice" } }
        carol.requestFriend("alice").getOrThrow()
        compose.waitForText("好友请求")
        tap("接受")
        // Accepting must make alice appear in carol's friends and carol in alice's.
        eventually { carol.friends.value.any { it.username == "alice" } && app.repo.friends.value.isNotEmpty() }
        scrollTap("删除")
        compose.waitForText("确定删除好友 carol？")
        tap("确定")
        eventually { carol.friends.value.isEmpty() }
        compose.waitForText("好友（0）")
    }

    @Test fun groupCreatedFromFriendsOwnerRemovesAMemberThenLeaves() = runBlocking {
        val bob = app.account("bob")
        val carol = app.account("carol")
        app.befriend(app.repo, bob)
        app.befriend(app.repo, carol)
        tab("contacts")
        scrollTap("创建群聊")
        type("群名称", "周末")
        // Only nodes inside the dialog are matched, so the friend names in the list behind it are
        // not clicked.
        listOf("bob", "carol").forEach { compose.onNode(hasText(it) and hasAnyAncestor(isDialog())).performClick() }
        tap("创建")
        eventually { bob.groups.value.singleOrNull()?.members?.size == 3 }
        compose.waitForText("群信息")
        tap("群信息")
        compose.waitForText("3 位成员")
        // The first 移出 belongs to bob, as the wait on bob's groups confirms.
        compose.onAllNodesWithText("移出")[0].performClick()
        eventually { bob.groups.value.isEmpty() }
        compose.waitForText("2 位成员")
        // alice, the owner, leaves; the group passes to carol, who is then its only member, and
        // the UI returns to the main screen.
        tap("退出群聊")
        eventually { carol.groups.value.singleOrNull()?.members?.map { it.user.username } == listOf("carol") }
        compose.waitForText("在线")
    }

    @Test fun notificationsShowTheLevelAndMarkAllRead() = runBlocking {
        // The push uses the default title 磁盘告警 with level warning; the server answers 200.
        assertEquals(200, app.push(app.repo.createKey("监控").getOrThrow().token))
        tab("notifications")
        compose.waitForText("磁盘告警")
        compose.waitForText("warning")
        compose.waitForText("未读 1")
        tap("全部已读")
        compose.waitForText("未读 0")
        // A fresh repository logged in as alice reads the server's count, so this checks that the
        // mark-read reached the server.
        assertEquals(0, app.account("alice").unreadNotifications.value)
    }

    @Test fun meChangesNameAndPasswordThenLogsOut() = runBlocking {
        val bob = app.account("bob")
        app.befriend(app.repo, bob)
        tab("me")
        type("昵称", "小爱")
        tap("保存")
        compose.waitForText("已保存")
        eventually { bob.friends.value.single().displayName == "小爱" }
        type("原密码", "wrong")
        type("新密码", "newpass1")
        compose.onNodeWithText("修改密码").performScrollTo().performClick()
        compose.waitForText("原密码不正确")
        type("原密码", PASSWORD)
        compose.onNodeWithText("修改密码").performScrollTo().performClick()
        compose.waitForText("密码已修改")
        // Logs in with the new password directly through the API client, outside the UI.
        AppGraph.api.login(app.server.url, "alice", "newpass1", allowCleartext = true)
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        compose.waitForText("账号登录")
        eventually { !app.repo.settings.value.isLoggedIn }
    }

    @Test fun apiKeysCreateShowsTheTokenOnceAndRevokeRemovesIt() {
        tab("me")
        compose.onNodeWithText("API 密钥").performScrollTo().performClick()
        compose.waitForText("暂无密钥")
        type("密钥名称", "监控")
        tap("创建")
        compose.waitForText("令牌只显示这一次")
        val prefix = app.repo.apiKeys.value.single().prefix
        // The full token is read from the dialog node whose text contains the key's prefix.
        val token = compose.onNode(hasText(prefix, substring = true) and hasAnyAncestor(isDialog()))
            .fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        tap("复制")
        compose.waitForText("已复制")
        tap("关闭")
        assertEquals(200, app.push(token))
        // After the dialog closes, the list shows only the prefix followed by an ellipsis.
        compose.waitForText("$prefix…")
        tap("撤销")
        compose.waitForText("暂无密钥")
        // Once the key is revoked, the same token is refused with 401.
        assertEquals(401, app.push(token))
    }
}

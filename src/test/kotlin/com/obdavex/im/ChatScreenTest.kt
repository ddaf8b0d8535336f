/*
 * The chat screen driven through the real MainActivity against the server stand-in: alice acts in
 * the UI, bob's own repository shows what the other side receives.
 */
package com.obdavex.im

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.center
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import com.obdavex.im.data.ChatRepository
import com.obdavex.im.data.ChatState
import com.obdavex.im.data.Message
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val app = AppRule(loggedIn = "alice")
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)
    private lateinit var bob: ChatRepository
    private val aliceId get() = app.repo.settings.value.userId
    private val bobId get() = bob.settings.value.userId

    /**
     * Runs before each test. Bob is created, befriended with alice and kept viewing alice's chat,
     * so what he receives lands in bob.chat(aliceId).
     */
    @Before fun befriendBob() {
        bob = app.account("bob")
        app.befriend(app.repo, bob)
        bob.setActivePeer(aliceId)
    }

    private fun open(extra: String, id: String) {
        // Copies the launch intent, adds the extra and delivers it to the running activity as a
        // new intent on the UI thread.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(compose.activity.intent).putExtra(extra, id)) }
        // The input's placeholder appearing shows that the chat screen has opened.
        compose.waitForText("输入消息")
    }

    private fun send(text: String) {
        compose.onNodeWithText("输入消息").performTextInput(text)
        compose.onNodeWithText("发送").performClick()
    }

    private fun menu(text: String, item: String) {
        // The last node with the text is long-pressed because the same text can appear more than
        // once; then the menu item is tapped.
        compose.onAllNodesWithText(text).onLast().performTouchInput { longClick() }
        compose.onNodeWithText(item).performClick()
    }

    /**
     * Waits until at least count messages in the given chat match, then returns the last match. By
     * default it reads bob's side of the chat with alice.
     */
    private fun received(chat: StateFlow<ChatState> = bob.chat(aliceId), count: Int = 1, check: (Message) -> Boolean): Message {
        eventually { chat.value.messages.count(check) >= count }
        return chat.value.messages.last(check)
    }

    private fun pick(button: String, file: File) {
        compose.onNodeWithText(button).performClick()
        // Robolectric records the picker launch instead of opening it; the result is fed back as
        // RESULT_OK with a file Uri, as if the user had picked that file.
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Bob sends 51 messages; a 50-message first page, as in the repository test, leaves the
     * earliest one behind 加载更多.
     */
    @Test fun directChatShowsHistoryPagesSendsAndReceivesLive() = runBlocking {
        (0..50).forEach { bob.sendText(aliceId, if (it == 0) "最早的一条" else "第 $it 条").getOrThrow() }
        open(MainActivity.EXTRA_PEER_ID, bobId)
        compose.waitForText("第 50 条")
        // The load-more entry is scrolled into view before the click.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("加载更多"))
        compose.onNodeWithText("加载更多").performClick()
        // Waits until the repository reports no more pages, then checks that the earliest message
        // can be scrolled to.
        eventually { !app.repo.chat(bobId).value.hasMore }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("最早的一条"))
        send("你好 bob")
        received { it.text == "你好 bob" }
        bob.sendText(aliceId, "你好 alice").getOrThrow()
        compose.waitForText("你好 alice")
    }

    @Test fun quoteRecallCopyAndForwardOneOrASelection() = runBlocking<Unit> {
        val group = app.repo.createGroup("小组", listOf(bobId)).getOrThrow()
        bob.setActiveGroup(group.id)
        open(MainActivity.EXTRA_PEER_ID, bobId)
        send("原文")
        val original = received { it.text == "原文" }
        // Quoting shows a preview above the input, and the next send carries the quoted message's
        // id.
        menu("原文", "引用")
        compose.onNodeWithText("引用：原文").assertExists()
        send("回复")
        received { it.text == "回复" && it.quote?.id == original.id }

        menu("回复", "撤回")
        compose.onNodeWithText("撤回这条消息？").assertExists()
        // The menu item opens a confirmation; this click is on its 撤回 button.
        compose.onNodeWithText("撤回").performClick()
        compose.waitForText("你撤回了一条消息")
        // Bob's copy is flagged as recalled too.
        received { it.recalled }

        menu("原文", "复制")
        eventually { ShadowToast.getTextOfLatestToast() == "已复制" }
        menu("原文", "转发")
        // The forward picker lists chats; the last 小组 node is the target group.
        compose.onAllNodesWithText("小组").onLast().performClick()
        received(bob.groupChat(group.id)) { it.text == "原文" }
        eventually { ShadowToast.getTextOfLatestToast() == "已转发" }

        send("第二条")
        received { it.text == "第二条" }
        // Multi-select starts from the menu on 原文, and tapping 第二条 adds it, giving two selected.
        menu("原文", "多选")
        compose.onAllNodesWithText("第二条").onLast().performClick()
        compose.onNodeWithText("已选 2 条").assertExists()
        compose.onNodeWithText("转发").performClick()
        compose.onAllNodesWithText("bob").onLast().performClick()
        // Each text now reaches bob a second time, hence count = 2.
        received(count = 2) { it.text == "第二条" }
        received(count = 2) { it.text == "原文" }
    }

    @Test fun imageAndFileGoThroughThePickersAndAFileOpensInAViewer() {
        open(MainActivity.EXTRA_PEER_ID, bobId)
        val dir = compose.activity.filesDir
        pick("文件", File(dir, "notes.txt").apply { writeText("some notes") })
        received { it.type == "file" && it.media?.filename == "notes.txt" }
        val png = File(dir, "pic.png")
        // A 2000×1000 PNG written at full quality goes through the image picker.
        png.outputStream().use { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick("图片/视频", png)
        received { it.type == "image" && it.media?.url != null }

        // Waits for alice's own file message to carry a URL, meaning its upload finished, before
        // tapping it.
        eventually { app.repo.chat(bobId).value.messages.any { it.type == "file" && it.media?.url != null } }
        compose.onNodeWithText("notes.txt").performClick()
        // Drains every activity started so far, looking for a view intent with a content URI.
        eventually { generateSequence { shadowOf(compose.activity).nextStartedActivity }.any { it.action == Intent.ACTION_VIEW && it.data?.scheme == "content" } }
    }

    @Test fun pushToTalkSendsAVoiceMessage() {
        shadowOf(compose.activity.application as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open(MainActivity.EXTRA_PEER_ID, bobId)
        compose.onNodeWithText("语音").performClick()
        // Only down, with no up: the button stays pressed while recording.
        compose.onNodeWithText("按住 说话").performTouchInput { down(center) }
        compose.waitForText("松开 发送")
        // Robolectric's MediaRecorder writes nothing and the stand-in refuses empty uploads.
        File(compose.activity.cacheDir, "voice").listFiles()!!.maxBy { it.lastModified() }.writeBytes(ByteArray(100) { 1 })
        Thread.sleep(1100) // the clip's length is wall-clock time
        // The label gains the whole seconds recorded, here 1″.
        compose.waitForText("松开 发送 1″")
        // Matched by substring because the label now ends with the length.
        compose.onNodeWithText("松开 发送", substring = true).performTouchInput { up() }
        received { it.type == "voice" && (it.media?.duration ?: 0) >= 1 }
        compose.waitForText("▶ 语音 1″")
        // A press whose button leaves the screen (back to the keyboard with a second finger) stops and drops the clip.
        compose.onNodeWithText("按住 说话").performTouchInput { down(center) }
        compose.waitForText("松开 发送")
        // A second pointer (id 1) taps 键盘 while pointer 0 still holds the record button, which
        // switches back to the keyboard.
        compose.onNodeWithText("键盘").performTouchInput { down(1, center); up(1) }
        // Pointer 0 is lifted on the root because its button is no longer on screen.
        compose.onRoot().performTouchInput { up(0) }
        compose.onNodeWithText("语音").performClick()
        compose.waitForText("按住 说话")
        // The dropped clip's file is deleted, leaving the voice cache directory empty.
        eventually { File(compose.activity.cacheDir, "voice").listFiles()!!.isEmpty() }
    }

    @Test fun groupChatSendsAndShowsOthersWithTheirNames() = runBlocking<Unit> {
        val group = app.repo.createGroup("小组", listOf(bobId)).getOrThrow()
        bob.setActiveGroup(group.id)
        open(MainActivity.EXTRA_GROUP_ID, group.id)
        // 群信息 appearing confirms that the group chat opened.
        compose.onNodeWithText("群信息").assertExists()
        send("大家好")
        received(bob.groupChat(group.id)) { it.text == "大家好" }
        bob.sendGroupText(group.id, "我是 bob").getOrThrow()
        compose.waitForText("我是 bob")
        // Messages from others in a group are labelled with the sender's name.
        compose.onNodeWithText("bob").assertExists()
    }
}

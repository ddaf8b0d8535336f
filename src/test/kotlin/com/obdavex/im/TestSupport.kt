/*
 * Shared test support: a server stand-in per test with three accounts, a fresh AppGraph on the
 * test's application (AppGraph is a process singleton), second accounts with repositories of their
 * own, and waiting for state that arrives from other threads.
 */
package com.obdavex.im

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.obdavex.im.core.AppGraph
import com.obdavex.im.data.ApiClient
import com.obdavex.im.data.ChatRepository
import com.obdavex.im.data.ConnectionState
import com.obdavex.im.data.SettingsStore
import com.obdavex.stub.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

const val PASSWORD = "secret123"

/** Starts the stand-in with alice, bob and carol, resets AppGraph, and logs [loggedIn] in through AppGraph.repo. */
class AppRule(private val loggedIn: String? = null) : ExternalResource() {
    lateinit var server: StubServer
    private val others = mutableListOf<ChatRepository>()
    val repo: ChatRepository get() = AppGraph.repo

    override fun before() {
        server = StubServer(0, listOf("alice", "bob", "carol").map { it to PASSWORD }).start()
        val app = ApplicationProvider.getApplicationContext<Context>()
        AppGraph::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        AppGraph.init(app)
        loggedIn?.let { login(repo, it) }
    }

    override fun after() {
        (others + repo).forEach { it.disconnect() }
        server.stop()
    }

    /** Another account, logged in on a repository of its own (its settings under other preference names). */
    fun account(name: String): ChatRepository {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val context = object : ContextWrapper(app) {
            override fun getSharedPreferences(file: String, mode: Int) = super.getSharedPreferences("$name-$file", mode)
        }
        val store = SettingsStore(context)
        return ChatRepository(store, ApiClient(store), CoroutineScope(SupervisorJob() + Dispatchers.IO))
            .also { others += it; login(it, name) }
    }

    private fun login(repo: ChatRepository, name: String) {
        runBlocking { repo.login(server.url, name, PASSWORD, allowCleartext = true).getOrThrow() }
        eventually { repo.connection.value == ConnectionState.CONNECTED }
    }

    /** Pushes a notification to the owner of an API key, as a monitoring script would; returns the status code. */
    fun push(key: String, title: String = "磁盘告警", body: String = "已用 91%"): Int = OkHttpClient().newCall(
        Request.Builder().url(server.url + "/api/notifications").header("Authorization", "Bearer $key")
            .post("""{"title":"$title","body":"$body","level":"warning"}""".toRequestBody("application/json".toMediaType())).build(),
    ).execute().use { it.code }

    /** Makes the two accounts friends: a request each way is accepted at once. */
    fun befriend(a: ChatRepository, b: ChatRepository) = runBlocking {
        a.requestFriend(b.settings.value.username).getOrThrow()
        b.requestFriend(a.settings.value.username).getOrThrow()
        eventually { a.friends.value.any { it.id == b.settings.value.userId } && b.friends.value.any { it.id == a.settings.value.userId } }
    }
}

/** Polls until [condition] holds, running the main looper in between; fails after [timeoutMs]. */
fun eventually(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Waits until some node shows [text] (substring match). */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Fills the login screen as a user would and taps 登录. */
fun ComposeTestRule.loginThroughUi(server: String, name: String, password: String, allowCleartext: Boolean = true) {
    onNode(hasSetTextAction() and hasText("服务器地址")).performTextReplacement(server)
    onNode(hasSetTextAction() and hasText("用户名")).performTextReplacement(name)
    onNode(hasSetTextAction() and hasText("密码")).performTextReplacement(password)
    if (allowCleartext) onNode(isToggleable()).performClick()
    onNodeWithText("登录").performClick()
}

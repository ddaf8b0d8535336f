/*
 * The start command (README): runs the real ObdavexApp and MainActivity under Robolectric, the
 * Android host here, against the server stand-in (or -Dserver), and prints the texts on screen.
 * With -Dlogin=name:password it logs in through the login screen, does the host's part for the
 * service the app asked to start, and prints the main screen. Not part of the test run.
 */
package com.obdavex.im

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.obdavex.im.sync.MessageService
import com.obdavex.stub.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val server = System.getProperty("server")?.takeIf { it.isNotBlank() }
            ?: StubServer(0, listOf("alice" to PASSWORD, "bob" to PASSWORD)).start().url.also { println("server stand-in: $it") }
        printScreen()
        val login = System.getProperty("login")?.takeIf { it.isNotBlank() } ?: return
        compose.loginThroughUi(server, login.substringBefore(':'), login.substringAfter(':'))
        compose.waitForText("在线")
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).nextStartedService?.takeIf { it.component?.className == MessageService::class.java.name }?.let {
            Robolectric.buildService(MessageService::class.java, it).create().startCommand(0, 1)
            println("MessageService started")
        }
        printScreen()
    }

    private fun printScreen() {
        compose.waitForIdle()
        val nodes = compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        val texts = nodes.flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }
        println("---- screen ----\n" + texts.filter { it.isNotBlank() }.joinToString("\n") + "\n----------------")
    }
}

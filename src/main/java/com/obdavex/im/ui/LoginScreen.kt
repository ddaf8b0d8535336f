/*
 * Login form: server address (its name and version looked up while typing), username, password,
 * the cleartext switch; errors are the repository's messages. Success starts the message service.
 */
package com.obdavex.im.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obdavex.im.core.AppGraph
import com.obdavex.im.data.ConnectionState
import com.obdavex.im.data.MetaResponse
import com.obdavex.im.sync.MessageService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 登录页。 */
@Composable
fun LoginScreen() {
    val repo = AppGraph.repo
    val context = LocalContext.current
    val settings by repo.settings.collectAsState()
    val connection by repo.connection.collectAsState()
    // Seeded from the saved settings only on first composition and kept across recreation, so a
    // later change to the settings does not overwrite what was typed; the password starts empty
    // and is never filled from settings.
    var server by rememberSaveable { mutableStateOf(settings.serverUrl) }
    var username by rememberSaveable { mutableStateOf(settings.username) }
    var password by rememberSaveable { mutableStateOf("") }
    var allowCleartext by rememberSaveable { mutableStateOf(settings.allowCleartext) }
    // Plain remember, so the in-flight flag, the last error and the looked-up server info reset
    // when the activity is recreated.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var meta by remember { mutableStateOf<MetaResponse?>(null) }
    val scope = rememberCoroutineScope()

    // Restarted on every keystroke: asks only after 500 ms without typing.
    LaunchedEffect(server, allowCleartext) {
        // Cleared before the wait so that a name fetched for the previous address never shows
        // under the new one.
        meta = null
        if (server.isBlank()) return@LaunchedEffect
        delay(500)
        // A failed lookup gives null, which hides the name line instead of showing an error.
        meta = repo.meta(server, allowCleartext).getOrNull()
    }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("账号登录", style = MaterialTheme.typography.headlineSmall)
            // Shown when the connection state says the session expired, as after the server
            // answers 401 and the repository logs out.
            if (connection == ConnectionState.AUTH_EXPIRED) Text(connection.label, color = MaterialTheme.colorScheme.error)
            // Every field and the switch clear the error on edit, so a message only ever describes
            // the last attempt.
            OutlinedTextField(server, { server = it; error = null }, Modifier.fillMaxWidth(), label = { Text("服务器地址") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            // The trim drops the separator when one part is empty; e.g. name "X" with a blank
            // version gives "X".
            meta?.let { Text("${it.name} ${it.version}".trim(), style = MaterialTheme.typography.bodySmall) }
            OutlinedTextField(username, { username = it; error = null }, Modifier.fillMaxWidth(), label = { Text("用户名") }, singleLine = true)
            OutlinedTextField(password, { password = it; error = null }, Modifier.fillMaxWidth(), label = { Text("密码") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(allowCleartext, { allowCleartext = it; error = null })
                Text("允许明文 HTTP", Modifier.padding(start = 8.dp))
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button is disabled while loading, so a second tap cannot start a parallel login.
            Button(onClick = {
                loading = true
                error = null
                scope.launch {
                    // On success the settings change and AppRoot leaves this screen.
                    val result = repo.login(server, username.trim(), password, allowCleartext)
                    // Only the username is trimmed; the server address goes as typed, and the
                    // repository rejects a blank one with its own message.
                    loading = false
                    // Null on success; a failure whose exception has no message falls back to the
                    // generic text.
                    error = result.exceptionOrNull()?.let { it.message ?: "登录失败" }
                    // The service is started only after a successful login, using the context
                    // captured at composition.
                    if (result.isSuccess) MessageService.startIfLoggedIn(context)
                }
            }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text(if (loading) "登录中…" else "登录") }
        }
    }
}

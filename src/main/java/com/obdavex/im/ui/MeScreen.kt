/*
 * The 我 tab (avatar, display name, storage, password, API keys, logout) and the API keys screen
 * (list, create with the token shown once and copyable, revoke).
 */
package com.obdavex.im.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obdavex.im.core.AppGraph
import com.obdavex.im.core.MediaFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Divides by 1048576 (2^20) and keeps one decimal, with Locale.US so the separator is always a
 * dot; e.g. 1572864 bytes gives "1.5".
 */
private fun megabytes(bytes: Long) = String.format(Locale.US, "%.1f", bytes / 1048576.0)

/** “我”页。进入时刷新资料与存储。 */
@Composable
fun MeTab(onOpenApiKeys: () -> Unit) {
    val repo = AppGraph.repo
    val context = LocalContext.current
    val me by repo.me.collectAsState()
    val settings by repo.settings.collectAsState()
    val storage by repo.storage.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the refresh runs once each time the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { repo.refreshMe() }
    // Keyed on the loaded display name: when the server's value arrives or changes, the field
    // resets to it and any unsaved edit is lost. Before the profile loads, the field shows the
    // name kept in settings.
    var displayName by remember(me?.displayName) { mutableStateOf(me?.displayName ?: settings.displayName) }
    var profileStatus by remember { mutableStateOf<String?>(null) }
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var passwordStatus by remember { mutableStateOf<String?>(null) }

    // A null uri means the picker was cancelled, so nothing changes.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before the coroutine starts, so the progress text shows while compression and upload
        // run.
        profileStatus = "头像上传中…"
        scope.launch {
            // Compression runs on the IO dispatcher, and if it throws, the status shows the read
            // error. Otherwise the compressed file is uploaded and then deleted once the upload
            // returns, whether it succeeded or not. The upload's result picks the status text.
            profileStatus = runCatching { withContext(Dispatchers.IO) { MediaFiles.compressImage(context, uri) } }
                .fold({ file -> repo.uploadAvatar(file).also { file.delete() }.fold({ "头像已更新" }, { it.message ?: "上传失败" }) },
                    { it.message ?: "无法读取图片" })
        }
    }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar itself and the button beside it open the same picker, limited to image
            // MIME types.
            AvatarBox(me?.name ?: settings.username, avatarUrlOf(me), 64.dp, Modifier.clickable { pickAvatar.launch("image/*") })
            Text("用户名：${me?.username ?: settings.username}", Modifier.weight(1f))
            TextButton(onClick = { pickAvatar.launch("image/*") }) { Text("更换头像") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(displayName, { displayName = it }, Modifier.weight(1f), label = { Text("昵称") }, singleLine = true)
            // The name is sent as typed, untrimmed; its result shares the profile status line with
            // avatar uploads.
            Button(onClick = {
                scope.launch { profileStatus = repo.updateDisplayName(displayName).fold({ "已保存" }, { it.message ?: "保存失败" }) }
            }, Modifier.padding(start = 8.dp)) { Text("保存") }
        }
        profileStatus?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        // Hidden while the storage flow holds null.
        storage?.let {
            Text("存储：已用 ${megabytes(it.usedBytes)} MB / 共 ${megabytes(it.quotaBytes)} MB")
            Text("文件数：${it.fileCount}")
        }
        OutlinedTextField(oldPassword, { oldPassword = it }, Modifier.fillMaxWidth(), label = { Text("原密码") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        OutlinedTextField(newPassword, { newPassword = it }, Modifier.fillMaxWidth(), label = { Text("新密码") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        passwordStatus?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        // Enabled only when both fields are filled; the server decides whether the old password is
        // right.
        OutlinedButton(onClick = {
            scope.launch {
                val result = repo.changePassword(oldPassword, newPassword)
                passwordStatus = result.fold({ "密码已修改" }, { it.message ?: "修改失败" })
                // The fields are cleared only on success, so after a failure the user can correct
                // the input without retyping both.
                if (result.isSuccess) { oldPassword = ""; newPassword = "" }
            }
        }, enabled = oldPassword.isNotEmpty() && newPassword.isNotEmpty()) { Text("修改密码") }
        OutlinedButton(onClick = onOpenApiKeys, Modifier.fillMaxWidth()) { Text("API 密钥") }
        // Logout runs in the screen's coroutine scope; this tab does no navigation itself.
        Button(onClick = { scope.launch { repo.logout() } }, Modifier.fillMaxWidth()) { Text("退出登录") }
    }
}

/** API 密钥页：列表、创建（令牌只显示一次，可复制）、撤销。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApiKeysScreen(onBack: () -> Unit) {
    val repo = AppGraph.repo
    val context = LocalContext.current
    val keys by repo.apiKeys.collectAsState()
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the full token of the key just created. It exists only in this state and is gone once
    // the dialog closes, while the list shows only a prefix.
    var token by remember { mutableStateOf<String?>(null) }
    var copied by remember { mutableStateOf(false) }
    // Loads the list once on entry; a failure without a message leaves no error shown.
    LaunchedEffect(Unit) { repo.refreshKeys().onFailure { error = it.message } }

    Scaffold(topBar = { TopAppBar(title = { Text("API 密钥") }, navigationIcon = { BackTextButton(onBack) }) }) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            item {
                Row(Modifier.padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { Text("密钥名称") }, singleLine = true)
                    // The previous error is cleared first. On success the token opens the dialog,
                    // the copied mark from an earlier key is reset and the name field is emptied.
                    Button(onClick = {
                        error = null
                        scope.launch {
                            repo.createKey(name).onSuccess { token = it.token; copied = false; name = "" }.onFailure { error = it.message ?: "创建失败" }
                        }
                    }, Modifier.padding(start = 8.dp), enabled = name.isNotBlank()) { Text("创建") }
                }
            }
            // Rendered as a list item so the error scrolls with the keys.
            error?.let { item { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) } }
            if (keys.isEmpty()) item { SectionTitle("暂无密钥", title = false) }
            // Keyed by id so that rows keep their identity when a revoked key drops out of the
            // list.
            items(keys, key = { it.id }) { key ->
                val used = key.lastUsedAt?.let { TimeFormat.full(it) } ?: "从未"
                // Only the prefix is shown, which the repository test shows to be the token's
                // first 8 characters.
                ListRow(key.name, "${key.prefix}…") {
                    // Revocation reports only failures here; the key leaves the list through the
                    // repository's key flow.
                    TextButton(onClick = { scope.launch { repo.revokeKey(key.id).onFailure { error = it.message ?: "撤销失败" } } }) { Text("撤销") }
                }
                // A key with no last-use time shows "从未".
                Text("创建于 ${TimeFormat.full(key.createdAt)} · 最近使用 $used", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // Tapping outside the dialog and the close button both drop the token, which ends the only
    // chance to copy it.
    token?.let { value ->
        AlertDialog(
            onDismissRequest = { token = null },
            title = { Text("新密钥") },
            text = {
                Column {
                    Text("令牌只显示这一次，请妥善保存。")
                    // Monospace and selectable, so the token can also be copied by hand.
                    SelectionContainer { Text(value, fontFamily = FontFamily.Monospace) }
                    if (copied) Text("已复制", color = MaterialTheme.colorScheme.secondary)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("API 密钥", value))
                    copied = true
                }) { Text("复制") }
            },
            dismissButton = { TextButton(onClick = { token = null }) { Text("关闭") } },
        )
    }
}

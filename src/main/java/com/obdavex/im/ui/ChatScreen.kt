/*
 * The chat screen of a direct or a group chat (exactly one of peer and group is non-null), hosting
 * this package's chat pieces; in a group chat they get a User made from the group, which always wins.
 */
package com.obdavex.im.ui

import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.obdavex.im.R
import com.obdavex.im.core.AppGraph
import com.obdavex.im.data.ChatRepository
import com.obdavex.im.data.Group
import com.obdavex.im.data.Message
import com.obdavex.im.data.User
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Subscribes to one chat's state from the repository, marks the chat active while started, and
 * composes the header, the message list, the input area and the recall and forward dialogs. All of
 * these share the state declared below.
 */
@Composable
fun ChatScreen(peer: User?, group: Group?, onBack: () -> Unit, onGroupInfo: () -> Unit) {
    val repo = AppGraph.repo
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // In a group chat, a User carrying the group's id and name stands in as the peer, so helpers
    // that take a peer also work for groups.
    val chatPeer = remember(peer, group) { peer ?: User(id = group?.id ?: "", username = group?.name ?: "") }
    val targetId = group?.id ?: chatPeer.id
    // Remembered per targetId, so switching the target subscribes to the other chat's flow.
    val chat by remember(targetId) { if (group != null) repo.groupChat(group.id) else repo.chat(chatPeer.id) }.collectAsState()
    val myId = repo.settings.collectAsState().value.userId
    val messages = chat.messages

    // The message being quoted, shown above the input and sent with the next text.
    val quoted = remember { mutableStateOf<Message?>(null) }
    // When non-null, the recall confirmation dialog is shown for this message.
    val recallTarget = remember { mutableStateOf<Message?>(null) }
    // When non-null, the forward dialog is shown with these messages.
    val forwardMessages = remember { mutableStateOf<List<Message>?>(null) }
    // A non-empty set switches the screen into selection mode.
    val selectedIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // The id of the message whose long-press menu is open, or null.
    var menuFor by remember { mutableStateOf<Long?>(null) }
    val selecting = selectedIds.value.isNotEmpty()
    var text by rememberSaveable { mutableStateOf("") }
    var voiceMode by rememberSaveable { mutableStateOf(false) }
    // Set just before the picker launches and read in its callback, so one GetContent launcher
    // serves both the media and the file upload.
    var pickingMedia by remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    // The recorder state is shared between the gesture detector and ChatLeaveEffect, so leaving
    // the screen can deal with a recording still in progress.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val voiceFile = remember { mutableStateOf<File?>(null) }
    val recording = remember { mutableStateOf(false) }
    // The start time in milliseconds, from which the tick loop derives recordSeconds.
    val recordStartedAt = remember { mutableLongStateOf(0L) }
    val recordSeconds = remember { mutableIntStateOf(0) }

    // The permission result is ignored here.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // A cancelled pick returns null and sends nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            if (pickingMedia) sendPickedMedia(context, uri, uploading, group, repo, chatPeer)
            else sendPickedFile(context, uri, uploading, group, repo, chatPeer)
        }
    }

    // ON_START (on entry, and back from the background: MainActivity clears the active peer in onStop) makes the chat active.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Adding an observer to a lifecycle that is already started replays ON_START at once, which is
    // how entering the screen marks the chat active. The targetId key re-registers the observer
    // for a new chat.
    DisposableEffect(lifecycle, targetId) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) if (group != null) repo.setActiveGroup(group.id) else repo.setActivePeer(chatPeer.id)
        }
        lifecycle.addObserver(observer)
        // ChatLeaveEffect is created with the effect and disposed with it.
        val leave = ChatLeaveEffect(repo, recorder)
        // Disposal also stops any playing voice clip, so audio does not outlive the screen.
        onDispose { lifecycle.removeObserver(observer); leave.dispose(); VoicePlayer.stop() }
    }
    // The effect restarts whenever recording flips. The loop ticks every 200 ms while recording.
    // Example: 2.9 s elapsed shows as 2.
    LaunchedEffect(recording.value) {
        while (recording.value) {
            recordSeconds.intValue = ((System.currentTimeMillis() - recordStartedAt.longValue) / 1000).toInt()
            delay(200)
        }
    }
    val listState = rememberLazyListState()
    // A new last message, or the first page landing after live messages, scrolls to the end; a page of older ones keeps the position.
    LaunchedEffect(messages.lastOrNull()?.id, chat.loading) {
        // When hasMore, the load-more item takes index 0, so the last message sits at
        // messages.size. Example: 10 messages plus the header scroll to index 10.
        if (messages.isNotEmpty()) listState.scrollToItem((if (chat.hasMore) 1 else 0) + messages.size - 1)
    }

    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconTextButton(R.drawable.ic_back, "返回", onClick = onBack)
            Text(group?.name ?: chatPeer.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The group info button appears only in group chats.
            if (group != null) TextButton(onClick = onGroupInfo) { Text("群信息") }
        }
        HorizontalDivider()
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            // The load-more item sits at the top and is present only while older pages remain.
            if (chat.hasMore) item(key = "load-more") { ChatScreenLoadMoreItem(chat, scope, group, repo, chatPeer).invoke(this) }
            // Keys are message ids, so rows keep their state when older pages are added above.
            items(messages.size, key = ChatScreenItemKey({ _, m -> (m as Message).id }, messages), contentType = ChatScreenItemType(messages)) { index ->
                val m = messages[index]
                val isMe = m.fromUserId == myId
                // The previous message is passed for the date divider. Sender names are shown only
                // for others in group chats.
                ChatMessageItem(
                    m, messages.getOrNull(index - 1), isMe, senderName = if (group != null && !isMe) senderName(m, group) else null,
                    selecting = selecting, selected = m.id in selectedIds.value,
                    onClick = { if (selecting) ChatScreenToggleAction(m, selectedIds)() else if (m.media != null) scope.launch { openAttachment(context, m) } },
                    // A pending own message has nothing on the server to act on yet.
                    onLongClick = { if (!selecting && !isPending(m)) menuFor = m.id },
                ) {
                    // Only the menu whose id matches menuFor is expanded. Choosing an item closes
                    // the menu before its action runs.
                    DropdownMenu(expanded = menuFor == m.id, onDismissRequest = { menuFor = null }) {
                        // listOfNotNull drops the null entries: copy exists only for text messages
                        // and recall only for own messages.
                        listOfNotNull<Pair<String, () -> Unit>>(
                            "引用" to ChatScreenQuoteAction(m, quoted),
                            if (m.type == "text") "复制" to { clipboard.setText(AnnotatedString(m.text)); toast(context, "已复制") } else null,
                            "转发" to ChatScreenForwardAction(m, forwardMessages),
                            if (isMe) "撤回" to ChatScreenRecallAction(m, recallTarget) else null,
                            "多选" to ChatScreenSelectAction(m, selectedIds),
                        ).forEach { (label, action) -> DropdownMenuItem(text = { Text(label) }, onClick = { menuFor = null; action() }) }
                    }
                }
            }
        }
        HorizontalDivider()
        val rowModifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp)
        // In selection mode the selection bar replaces the quote row, the input and the attachment
        // row.
        if (selecting) {
            Row(rowModifier, verticalAlignment = Alignment.CenterVertically) {
                Text("已选 ${selectedIds.value.size} 条", Modifier.weight(1f).padding(start = 8.dp))
                // Pending and recalled messages are excluded even when they are selected. An empty
                // result still opens the dialog.
                TextButton(onClick = { forwardMessages.value = messages.filter { it.id in selectedIds.value && !isPending(it) && !it.recalled } }) { Text("转发") }
                TextButton(onClick = { selectedIds.value = emptySet() }) { Text("取消") }
            }
        } else {
            // The quote bar is shown only while a quote is set.
            quoted.value?.let { q ->
                Row(rowModifier, verticalAlignment = Alignment.CenterVertically) {
                    Text("引用：" + preview(q.type, q.text), Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = { quoted.value = null }) { Text("取消") }
                }
            }
            Row(rowModifier, verticalAlignment = Alignment.CenterVertically) {
                IconTextButton(if (voiceMode) R.drawable.ic_keyboard else R.drawable.ic_mic, if (voiceMode) "键盘" else "语音") { voiceMode = !voiceMode }
                if (voiceMode) {
                    // Push-to-talk: press starts recording, release sends, a cancelled press discards.
                    Box(
                        Modifier.weight(1f).height(48.dp)
                            .background(if (recording.value) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                            .pointerInput(targetId, chat.sending) {
                                VoiceRecordGestureDetector(
                                    chat, permissionLauncher, uploading, context, recorder, voiceFile,
                                    recording, recordStartedAt, recordSeconds, scope, group, repo, chatPeer,
                                ).invoke(this)
                            },
                        contentAlignment = Alignment.Center,
                    ) { Text(if (recording.value) "松开 发送 ${recordSeconds.intValue}″" else "按住 说话") }
                } else {
                    OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("输入消息") }, maxLines = 4)
                    Spacer(Modifier.width(4.dp))
                    // The body and the quote id are captured before the field and the quote are
                    // cleared, and the send then runs on its own. A failure only shows a toast.
                    Button(onClick = {
                        val body = text.trim()
                        val quoteId = quoted.value?.id
                        text = ""
                        quoted.value = null
                        scope.launch {
                            (if (group != null) repo.sendGroupText(group.id, body, quoteId) else repo.sendText(chatPeer.id, body, quoteId))
                                .onFailure { toast(context, it.message ?: "发送失败") }
                        }
                    }, enabled = text.isNotBlank() && !chat.sending) {
                        // The button is disabled for blank text and while a send is in flight.
                        ChatSendButtonContent(chat).invoke()
                        Spacer(Modifier.width(4.dp))
                        Text("发送")
                    }
                }
            }
            Row(rowModifier, verticalAlignment = Alignment.CenterVertically) {
                // The third value becomes pickingMedia. Both pickers accept any MIME type.
                listOf(Triple(R.drawable.ic_media, "图片/视频", true), Triple(R.drawable.ic_file, "文件", false)).forEach { (icon, label, media) ->
                    IconTextButton(icon, label, enabled = !uploading.value) { pickingMedia = media; picker.launch("*/*") }
                }
                // The progress indicator shows while an upload runs, and the attachment buttons
                // stay disabled during it.
                if (uploading.value) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text("上传中…", Modifier.padding(start = 6.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    // The dialog is closed before the recall starts, so a second tap cannot fire the recall again.
    recallTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { recallTarget.value = null },
            title = { Text("撤回这条消息？") },
            confirmButton = {
                TextButton(onClick = { recallTarget.value = null; scope.launch { recallMessage(repo, targetId, target, context) } }) { Text("撤回") }
            },
            dismissButton = { TextButton(onClick = { recallTarget.value = null }) { Text("取消") } },
        )
    }
    // Friends and groups are collected only while the dialog is shown. Each entry pairs a name
    // with a suspend action bound to that target.
    forwardMessages.value?.let { pending ->
        val sections = listOf(
            "好友" to repo.friends.collectAsState().value.map { u -> u.name to suspend { forwardToUser(pending, repo, u, context) } },
            "群组" to repo.groups.collectAsState().value.map { g -> g.name to suspend { forwardToGroup(pending, repo, g, context) } },
        )
        AlertDialog(
            onDismissRequest = { forwardMessages.value = null },
            title = { Text("转发给") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    sections.forEach { (title, targets) ->
                        Text(title, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
                        targets.forEach { (name, forward) ->
                            Text(name, Modifier.fillMaxWidth().clickable {
                                // The dialog and the selection are cleared before the forward
                                // coroutine starts.
                                forwardMessages.value = null
                                selectedIds.value = emptySet()
                                scope.launch { forward() }
                            }.padding(vertical = 10.dp))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { forwardMessages.value = null }) { Text("取消") } },
        )
    }
}

/**
 * A text button with a small icon before its label, used for back, the mode toggle and the
 * attachment buttons.
 */
@Composable
private fun IconTextButton(icon: Int, label: String, enabled: Boolean = true, onClick: () -> Unit) =
    TextButton(onClick = onClick, enabled = enabled) {
        Icon(painterResource(icon), contentDescription = null, Modifier.size(18.dp))
        Spacer(Modifier.width(2.dp))
        Text(label)
    }

/** A message shown before the server's echo replaces it: the repository numbers these from PENDING_BASE up. */
private fun isPending(m: Message): Boolean = m.id >= ChatRepository.PENDING_BASE

/** The sender's name, else the group member's, else the id. */
private fun senderName(message: Message, group: Group): String =
    (message.fromUser ?: group.members.firstOrNull { it.user.id == message.fromUserId }?.user)?.name?.ifBlank { null } ?: message.fromUserId

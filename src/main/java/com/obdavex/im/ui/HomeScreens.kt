/*
 * The 消息 and 通知 tabs, plus pieces the other screens share: avatar, back button, titles, rows.
 */
package com.obdavex.im.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obdavex.im.R
import com.obdavex.im.core.AppGraph
import com.obdavex.im.data.Message
import com.obdavex.im.data.User
import com.obdavex.im.data.Group
import kotlinx.coroutines.launch

/** 会话列表里最后一条消息的摘要。 */
internal fun messagePreview(message: Message?): String = when {
    message == null -> ""
    message.recalled -> "消息已撤回"
    else -> preview(message.type, message.text)
}

/** Absolute avatar url, or null when there is none or no server is set. */
internal fun avatarUrlOf(user: User?): String? =
    user?.avatarUrl?.takeIf { it.isNotBlank() }?.let { runCatching { AppGraph.api.absoluteUrl(it) }.getOrNull() }

/** 头像：有 url 时显示远程图片，否则显示首字母方块。 */
@Composable
internal fun AvatarBox(name: String, url: String?, size: Dp = 40.dp, modifier: Modifier = Modifier) {
    val shaped = modifier.padding(end = 12.dp).size(size).clip(RoundedCornerShape(size / 4))
    if (url != null) return RemoteImage(url, contentDescription = name, modifier = shaped)
    Box(shaped.background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
        Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}

/** 返回按钮：图标加文字。 */
@Composable
internal fun BackTextButton(onBack: () -> Unit) = TextButton(onClick = onBack) {
    Icon(painterResource(R.drawable.ic_back), contentDescription = null, Modifier.size(18.dp))
    Text("返回")
}

/** 小节标题或空列表提示。 */
@Composable
internal fun SectionTitle(text: String, title: Boolean = true) = Text(
    text, Modifier.padding(16.dp, 8.dp),
    color = if (title) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
)

/** 一行：头像、名字、副标题，右侧放操作。 */
@Composable
internal fun ListRow(name: String, subtitle: String, avatarUrl: String? = null, onClick: (() -> Unit)? = null, actions: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = onClick != null) { onClick?.invoke() }.padding(16.dp, 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarBox(name, avatarUrl)
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        actions()
    }
}

@Composable
internal fun UserRow(user: User, onClick: (() -> Unit)? = null, actions: @Composable () -> Unit = {}) =
    ListRow(user.name, "@${user.username}", avatarUrlOf(user), onClick, actions)

/** 消息页：单聊与群聊合并，按最后一条消息 id 从新到旧（待发的自己消息 id 最大）。 */
@Composable
fun ConversationsTab(onOpenPeer: (User) -> Unit, onOpenGroup: (Group) -> Unit) {
    val repo = AppGraph.repo
    val conversations by repo.conversations.collectAsState()
    val groupConversations by repo.groupConversations.collectAsState()
    class Item(val key: String, val name: String, val avatar: String?, val preview: String, val last: Message?, val unread: Int, val open: () -> Unit)
    val rows = conversations.map { c ->
        Item("u:${c.peer.id}", c.peer.name, avatarUrlOf(c.peer), messagePreview(c.lastMessage), c.lastMessage, c.unread) { onOpenPeer(c.peer) }
    } + groupConversations.map { c ->
        val last = c.lastMessage
        val sender = last?.let { m -> m.fromUser?.name ?: c.group.members.firstOrNull { it.user.id == m.fromUserId }?.user?.name }
        val preview = if (sender.isNullOrBlank()) messagePreview(last) else "$sender: ${messagePreview(last)}"
        Item("g:${c.group.id}", c.group.name, null, preview, last, c.unread) { onOpenGroup(c.group) }
    }
    if (rows.isEmpty()) return SectionTitle("暂无会话", title = false)
    LazyColumn {
        items(rows.sortedByDescending { it.last?.id ?: 0L }, key = { it.key }) { row ->
            ListRow(row.name, row.preview, row.avatar, row.open) {
                Column(horizontalAlignment = Alignment.End) {
                    Text(TimeFormat.listTime(row.last?.sentAt), style = MaterialTheme.typography.labelSmall)
                    if (row.unread > 0) Badge { Text("${row.unread}") }
                }
            }
        }
    }
}

/** 通知页：进入时刷新；点一条标为已读，“全部已读”标全部；未读的标题加粗。 */
@Composable
fun NotificationsTab() {
    val repo = AppGraph.repo
    val notifications by repo.notifications.collectAsState()
    val unread by repo.unreadNotifications.collectAsState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { repo.refreshNotifications() }
    Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("未读 $unread", Modifier.weight(1f))
        TextButton(onClick = { scope.launch { repo.markNotificationsRead() } }) { Text("全部已读") }
    }
    if (notifications.isEmpty()) return SectionTitle("暂无通知", title = false)
    LazyColumn {
        items(notifications, key = { it.id }) { n ->
            Column(Modifier.fillMaxWidth().clickable { if (n.readAt == null) scope.launch { repo.markNotificationsRead(listOf(n.id)) } }.padding(16.dp, 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val color = when (n.level) { "warning" -> WarningAmber; "error" -> MaterialTheme.colorScheme.error; else -> MaterialTheme.colorScheme.primary }
                    Text(n.level, Modifier.padding(end = 8.dp), color = color, fontWeight = FontWeight.Bold)
                    Text(n.title, Modifier.weight(1f), fontWeight = if (n.readAt == null) FontWeight.Bold else null)
                    Text(TimeFormat.listTime(n.createdAt), style = MaterialTheme.typography.labelSmall)
                }
                if (n.body.isNotBlank()) Text(n.body, style = MaterialTheme.typography.bodyMedium)
            }
            HorizontalDivider()
        }
    }
}

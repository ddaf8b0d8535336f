/*
 * The 联系人 tab: search a username and send a request, incoming and outgoing requests, friends
 * (open a chat, remove after confirming), groups and creating one; plus the shared friend picker.
 */
package com.obdavex.im.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdavex.im.core.AppGraph
import com.obdavex.im.data.Group
import com.obdavex.im.data.SearchUserResponse
import com.obdavex.im.data.User
import kotlinx.coroutines.launch

private val relationTexts = mapOf("self" to "这是你自己", "friend" to "已是好友", "outgoing" to "等待验证", "incoming" to "对方请求添加你")

/** 联系人页。 */
@Composable
fun ContactsTab(onOpenPeer: (User) -> Unit, onOpenGroup: (Group) -> Unit) {
    val repo = AppGraph.repo
    val friends by repo.friends.collectAsState()
    val requests by repo.friendRequests.collectAsState()
    val groups by repo.groups.collectAsState()
    val scope = rememberCoroutineScope()
    var query by rememberSaveable { mutableStateOf("") }
    var found by remember { mutableStateOf<SearchUserResponse?>(null) }
    // Outcome or error of the latest action, shown under the search.
    var status by remember { mutableStateOf<String?>(null) }
    var removing by remember { mutableStateOf<User?>(null) }
    var creatingGroup by remember { mutableStateOf(false) }
    fun act(block: suspend () -> Result<*>) = scope.launch { block().onFailure { status = it.message ?: "操作失败" } }

    LazyColumn {
        item {
            Row(Modifier.padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(query, { query = it }, Modifier.weight(1f), label = { Text("搜索用户名") }, singleLine = true)
                Button(onClick = {
                    status = null
                    found = null
                    act { repo.searchUser(query).onSuccess { found = it } }
                }, Modifier.padding(start = 8.dp), enabled = query.isNotBlank()) { Text("搜索") }
            }
        }
        found?.let { result ->
            val user = result.user ?: return@let
            item {
                ListRow(user.name, "@${user.username} · ${relationTexts[result.relation] ?: "未添加"}", avatarUrlOf(user)) {
                    // Answering an incoming request with one back makes the server accept it.
                    if (result.relation == "none" || result.relation == "incoming") Button(onClick = {
                        act {
                            repo.requestFriend(user.username).onSuccess {
                                status = if (it.autoAccepted) "已自动通过" else "已发送请求"
                                found = result.copy(relation = if (it.autoAccepted) "friend" else "outgoing")
                            }
                        }
                    }) { Text("添加好友") }
                }
            }
        }
        status?.let { item { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.secondary) } }

        if (requests.incoming.isNotEmpty()) item { SectionTitle("好友请求") }
        items(requests.incoming, key = { "in:" + it.id }) { request ->
            UserRow(request.user) {
                TextButton(onClick = { act { repo.acceptFriend(request.id) } }) { Text("接受") }
                TextButton(onClick = { act { repo.declineFriend(request.id) } }) { Text("拒绝") }
            }
        }
        if (requests.outgoing.isNotEmpty()) item { SectionTitle("已发送的请求") }
        items(requests.outgoing, key = { "out:" + it.id }) { request -> UserRow(request.user) { Text("等待验证") } }

        item { SectionTitle("好友（${friends.size}）") }
        items(friends, key = { "f:" + it.id }) { friend ->
            UserRow(friend, onClick = { onOpenPeer(friend) }) { TextButton(onClick = { removing = friend }) { Text("删除") } }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { SectionTitle("群聊（${groups.size}）") }
                TextButton(onClick = { creatingGroup = true }) { Text("创建群聊") }
            }
        }
        items(groups, key = { "g:" + it.id }) { group ->
            ListRow(group.name, "${group.members.size.takeIf { it > 0 } ?: group.memberCount} 人", onClick = { onOpenGroup(group) })
        }
    }

    removing?.let { friend ->
        AlertDialog(
            onDismissRequest = { removing = null },
            text = { Text("确定删除好友 ${friend.name}？") },
            confirmButton = { TextButton(onClick = { removing = null; act { repo.removeFriend(friend.id) } }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("取消") } },
        )
    }
    if (creatingGroup) {
        FriendPickerDialog("创建群聊", "创建", friends, withName = true, onDismiss = { creatingGroup = false }) { name, ids ->
            repo.createGroup(name, ids).onSuccess { creatingGroup = false; onOpenGroup(it) }
        }
    }
}

/**
 * Ticks friends (with a group name field when [withName]) for creating a group or adding members;
 * [onConfirm] gets the name and the ids, and its failure shows in the dialog.
 */
@Composable
internal fun FriendPickerDialog(
    title: String, confirm: String, friends: List<User>, withName: Boolean, onDismiss: () -> Unit,
    onConfirm: suspend (String, List<String>) -> Result<*>,
) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf(setOf<String>()) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                if (withName) OutlinedTextField(name, { name = it }, label = { Text("群名称") }, singleLine = true)
                if (friends.isEmpty()) Text("没有可选的好友")
                friends.forEach { friend ->
                    val checked = friend.id in selected
                    val toggle = { selected = if (checked) selected - friend.id else selected + friend.id }
                    Row(Modifier.clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked, { toggle() })
                        Text(friend.name)
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                busy = true
                scope.launch {
                    error = onConfirm(name.trim(), selected.toList()).exceptionOrNull()?.let { it.message ?: "操作失败" }
                    busy = false
                }
            }, enabled = !busy && (if (withName) name.isNotBlank() else selected.isNotEmpty())) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

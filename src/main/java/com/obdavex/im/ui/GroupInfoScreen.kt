/*
 * Group info: members with their role, adding friends, removing a member (owner only) and leaving.
 * The group is read from repo.groups by id, so group events refresh it.
 */
package com.obdavex.im.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdavex.im.core.AppGraph
import kotlinx.coroutines.launch

/** 群聊信息页。onLeft 在退出成功后调用（回到列表）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInfoScreen(groupId: String, onBack: () -> Unit, onLeft: () -> Unit) {
    val repo = AppGraph.repo
    val groups by repo.groups.collectAsState()
    val friends by repo.friends.collectAsState()
    val settings by repo.settings.collectAsState()
    val group = groups.firstOrNull { it.id == groupId }
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    var adding by remember { mutableStateOf(false) }

    Scaffold(topBar = { TopAppBar(title = { Text("群聊信息") }, navigationIcon = { BackTextButton(onBack) }) }) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            if (group == null) return@LazyColumn item { SectionTitle("你已不在这个群聊中", title = false) }
            val isOwner = group.myRole == "owner" || group.ownerId == settings.userId
            item { ListRow(group.name, "${group.members.size} 位成员") }
            item {
                Row {
                    TextButton(onClick = { adding = true }) { Text("添加成员") }
                    TextButton(onClick = {
                        scope.launch { repo.leaveGroup(group.id).onSuccess { onLeft() }.onFailure { error = it.message ?: "退出失败" } }
                    }) { Text("退出群聊", color = MaterialTheme.colorScheme.error) }
                }
            }
            error?.let { item { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) } }
            items(group.members, key = { it.user.id }) { member ->
                UserRow(member.user) {
                    Text(if (member.role == "owner") "群主" else "成员")
                    if (isOwner && member.user.id != settings.userId) TextButton(onClick = {
                        scope.launch { repo.removeGroupMember(group.id, member.user.id).onFailure { error = it.message ?: "移出失败" } }
                    }) { Text("移出") }
                }
            }
        }
        if (adding && group != null) {
            val memberIds = group.members.map { it.user.id }.toSet()
            FriendPickerDialog("添加成员", "添加", friends.filter { it.id !in memberIds }, withName = false, onDismiss = { adding = false }) { _, ids ->
                repo.addGroupMembers(group.id, ids).onSuccess { adding = false }
            }
        }
    }
}

/*
 * Root of the UI: login while logged out, else four tabs with a screen stack on top (chat, group
 * info, API keys) popped by back. Pending peer / group / tab from MainActivity open once known.
 */
package com.obdavex.im.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import com.obdavex.im.R
import com.obdavex.im.core.AppGraph
import com.obdavex.im.data.ConnectionState
import com.obdavex.im.data.Group
import com.obdavex.im.data.User
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** 底部标签：key 与 MainActivity 的 tab extra 一致。 */
enum class HomeTab(val key: String, val title: String, val icon: Int) {
    /**
     * These keys must match the EXTRA_TAB values that Notifier sends ("conversations", "contacts",
     * "notifications"), because MainScreen finds a pending tab by key.
     */
    CONVERSATIONS("conversations", "消息", R.drawable.ic_chat),
    CONTACTS("contacts", "联系人", R.drawable.ic_people),
    NOTIFICATIONS("notifications", "通知", R.drawable.ic_bell),
    /**
     * The entry order is also the order of the items in the bottom bar.
     */
    ME("me", "我", R.drawable.ic_person),
}

/** 压在标签页之上的子页面。 */
sealed interface Screen {
    /**
     * ChatScreen expects exactly one of peer and group to be non-null. The group is only a
     * snapshot, which MainScreen reads again from the live list.
     */
    data class Chat(val peer: User?, val group: Group?) : Screen
    /**
     * Only the id is stored, and GroupInfoScreen loads the rest.
     */
    data class GroupInfo(val groupId: String) : Screen
    /**
     * As a data object it compares equal to itself, which when matches on without a type test.
     */
    data object ApiKeys : Screen
}

/** 应用根界面：未登录显示登录页，已登录显示主界面。 */
@Composable
fun AppRoot(pendingPeerId: String?, pendingGroupId: String?, pendingTab: String?, onConsumePending: () -> Unit) {
    // Collected as state, so a login or a logout recomposes the root.
    val settings by AppGraph.repo.settings.collectAsState()
    // The early return means nothing below is composed while logged out.
    if (!settings.isLoggedIn) return LoginScreen()
    // Keyed by the user id, so a new login starts from a fresh tab and an empty stack.
    key(settings.userId) { MainScreen(pendingPeerId, pendingGroupId, pendingTab, onConsumePending) }
}

/**
 * Owns the selected tab and the stack of screens. The top of the stack is shown, and an empty
 * stack shows the tabs.
 */
@Composable
private fun MainScreen(pendingPeerId: String?, pendingGroupId: String?, pendingTab: String?, onConsumePending: () -> Unit) {
    val repo = AppGraph.repo
    // The tab is saveable, so it survives recreation. The stack uses plain remember and starts
    // empty after recreation.
    var tab by rememberSaveable { mutableStateOf(HomeTab.CONVERSATIONS) }
    var stack by remember { mutableStateOf(listOf<Screen>()) }
    val groups by repo.groups.collectAsState()
    // Back is intercepted only while a screen is stacked, so on the bare tabs it falls through to
    // the system.
    BackHandler(enabled = stack.isNotEmpty()) { stack = stack.dropLast(1) }

    // A peer or group not loaded yet is waited for; new pending values restart the wait.
    LaunchedEffect(pendingPeerId, pendingGroupId, pendingTab) {
        // Precedence: a pending tab wins over a group, and a group wins over a peer. A tab yields
        // no chat.
        val chat = when {
            pendingTab != null -> null
            // Suspends until a group with that id appears in the groups flow; first() then stops
            // collecting.
            pendingGroupId != null -> Screen.Chat(null, repo.groups.map { l -> l.firstOrNull { it.id == pendingGroupId } }.filterNotNull().first())
            // Looks in friends first, then in the peer of a conversation, and waits until either
            // list contains the id.
            pendingPeerId != null -> Screen.Chat(combine(repo.friends, repo.conversations) { friends, conversations ->
                friends.firstOrNull { it.id == pendingPeerId } ?: conversations.firstOrNull { it.peer.id == pendingPeerId }?.peer
            }.filterNotNull().first(), null)
            else -> return@LaunchedEffect
        }
        // Example: a pending tab of "contacts" selects CONTACTS, while an unknown key keeps the
        // current tab. Opening a chat forces CONVERSATIONS, so back lands on that tab.
        tab = if (chat != null) HomeTab.CONVERSATIONS else HomeTab.entries.firstOrNull { it.key == pendingTab } ?: tab
        // The whole stack is replaced, which drops any screens opened earlier; with no chat it
        // becomes empty.
        stack = listOfNotNull(chat)
        // Runs only after the tab and the stack have been applied.
        onConsumePending()
    }

    // Only the top entry is composed. A covered screen leaves composition and is built again when
    // it returns to the top.
    when (val top = stack.lastOrNull()) {
        is Screen.Chat -> {
            // Read again from the list so renames and member changes show.
            val group = top.group?.let { g -> groups.firstOrNull { it.id == g.id } ?: g }
            // Group info is pushed only for a group chat.
            ChatScreen(peer = top.peer, group = group, onBack = { stack = stack.dropLast(1) },
                onGroupInfo = { group?.let { stack = stack + Screen.GroupInfo(it.id) } })
        }
        is Screen.GroupInfo -> GroupInfoScreen(top.groupId, onBack = { stack = stack.dropLast(1) }, onLeft = { stack = emptyList() })
        Screen.ApiKeys -> ApiKeysScreen(onBack = { stack = stack.dropLast(1) })
        // The tab content pushes chats and the API keys screen through these callbacks.
        null -> HomeTabs(tab, { tab = it }, { stack = stack + Screen.Chat(it, null) }, { stack = stack + Screen.Chat(null, it) },
            { stack = stack + Screen.ApiKeys })
    }
}

/** 标签页框架：顶栏（标题 + 连接状态）、内容、底部导航。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeTabs(tab: HomeTab, onTab: (HomeTab) -> Unit, onOpenPeer: (User) -> Unit, onOpenGroup: (Group) -> Unit, onOpenApiKeys: () -> Unit) {
    val repo = AppGraph.repo
    // The connection state feeds the subtitle under the tab title.
    val connection by repo.connection.collectAsState()
    // The unread count drives the badge on the notifications tab.
    val unread by repo.unreadNotifications.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(title = {
                Column {
                    Text(tab.title)
                    // The subtitle is green only when CONNECTED and muted in every other state.
                    Text(connection.label, style = MaterialTheme.typography.labelSmall,
                        color = if (connection == ConnectionState.CONNECTED) OnlineGreen else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            })
        },
        bottomBar = {
            NavigationBar {
                HomeTab.entries.forEach { item ->
                    NavigationBarItem(
                        selected = item == tab, onClick = { onTab(item) }, label = { Text(item.title) },
                        // Tagged because the selected title also shows in the top bar.
                        modifier = Modifier.testTag("tab_${item.key}"),
                        icon = {
                            BadgedBox(badge = { if (item == HomeTab.NOTIFICATIONS && unread > 0) Badge { Text("$unread") } }) {
                                Icon(painterResource(item.icon), contentDescription = null)
                            }
                        },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // Each tab gets only the callbacks it can use.
            when (tab) {
                HomeTab.CONVERSATIONS -> ConversationsTab(onOpenPeer, onOpenGroup)
                HomeTab.CONTACTS -> ContactsTab(onOpenPeer, onOpenGroup)
                HomeTab.NOTIFICATIONS -> NotificationsTab()
                HomeTab.ME -> MeTab(onOpenApiKeys)
            }
        }
    }
}

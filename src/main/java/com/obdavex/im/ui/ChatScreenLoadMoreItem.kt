/*
 * Renders the loader item of a lazy chat list: while the chat state reports older messages loading
 * it shows a small spinner, otherwise a "加载更多" button. A click launches loadOlderMessages with
 * the group, repository and peer in the given coroutine scope, so the loading work runs outside
 * composition.
 */
package com.obdavex.im.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obdavex.im.data.ChatRepository
import com.obdavex.im.data.ChatState
import com.obdavex.im.data.Group
import com.obdavex.im.data.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** “点击加载更多”按钮的 item。 */
internal class ChatScreenLoadMoreItem(
    private val chat: ChatState,
    private val scope: CoroutineScope,
    private val group: Group?,
    private val repo: ChatRepository,
    private val peer: User,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (chat.loadingOlder) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                // Keyed on scope, group, repo and peer, so the lambda is rebuilt only when one of
                // them changes; every click launches a new coroutine, so clicks made before the
                // spinner replaces the button each start one.
                val onClick =
                    remember(scope, group, repo, peer) {
                        { scope.launch { loadOlderMessages(group, repo, peer) }; Unit }
                    }
                TextButton(onClick = onClick) {
                    Text("加载更多")
                }
            }
        }
    }
}

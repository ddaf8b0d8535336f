/*
 * Loads an earlier page of messages for the open conversation through the repository.
 */
package com.obdavex.im.ui

import com.obdavex.im.data.ChatRepository
import com.obdavex.im.data.Group
import com.obdavex.im.data.User
import kotlinx.coroutines.CoroutineScope

/** Action that loads older messages (group or peer) from the repository. */
internal class LoadOlderMessagesAction(
    private val group: Group?,
    private val repo: ChatRepository,
    private val peer: User
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A non-null group always takes precedence, and peer's id is used only when there is no
        // group.
        if (group != null) repo.loadOlderGroup(group.id)
        else repo.loadOlder(peer.id)
    }
}

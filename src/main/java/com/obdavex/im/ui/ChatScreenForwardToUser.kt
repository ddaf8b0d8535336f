/*
 * Forwards pending messages one at a time to a single user and counts the successful results, then
 * shows one toast for the whole batch.
 */
package com.obdavex.im.ui

import android.content.Context
import com.obdavex.im.data.ChatRepository
import com.obdavex.im.data.Message
import com.obdavex.im.data.User

internal suspend fun forwardToUser(
  pending: List<Message>,
  repo: ChatRepository,
  target: User,
  context: Context,
) {
  var success = 0
  for (m in pending) {
    val result = repo.forwardMessage(messageId = m.id, targetUserId = target.id)
    if (result.isSuccess) success++
  }
  // One failure gives the partial-failure text; an empty list gives 0 == 0 and the success text.
  toast(context, if (success == pending.size) "已转发" else "部分消息转发失败")
}

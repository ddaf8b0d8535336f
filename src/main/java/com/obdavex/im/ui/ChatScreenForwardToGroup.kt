/*
 * Forwards each pending message in turn to one group and tallies successes, so the whole batch
 * ends with a single toast.
 */
package com.obdavex.im.ui

import android.content.Context
import com.obdavex.im.data.ChatRepository
import com.obdavex.im.data.Group
import com.obdavex.im.data.Message

internal suspend fun forwardToGroup(
  pending: List<Message>,
  repo: ChatRepository,
  target: Group,
  context: Context,
) {
  var success = 0
  for (m in pending) {
    val result = repo.forwardMessage(messageId = m.id, targetGroupId = target.id)
    if (result.isSuccess) success++
  }
  // For 3 messages with 2 successes, 2 != 3 gives the partial-failure text; an empty list shows
  // success.
  toast(context, if (success == pending.size) "已转发" else "部分消息转发失败")
}

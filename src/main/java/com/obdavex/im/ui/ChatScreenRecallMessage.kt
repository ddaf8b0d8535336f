/*
 * Asks the repository to recall one message and reports only failure, as a toast.
 */
package com.obdavex.im.ui

import android.content.Context
import com.obdavex.im.data.ChatRepository
import com.obdavex.im.data.Message

internal suspend fun recallMessage(
  repo: ChatRepository,
  targetId: String,
  target: Message,
  context: Context,
) {
  val result = repo.recallMessage(targetId, target.id)
  if (result.isFailure) {
    // The exception's own message is used when present, otherwise the fixed fallback text.
    toast(context, result.exceptionOrNull()?.message ?: "撤回失败")
  }
}

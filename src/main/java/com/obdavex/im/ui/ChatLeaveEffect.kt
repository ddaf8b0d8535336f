/*
 * On leaving the chat screen, clears the repository's active peer and group and releases any
 * recorder still held.
 */
package com.obdavex.im.ui

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.obdavex.im.data.ChatRepository

/** 页面离开时清理聊天状态（清除当前对方、清除当前群组、释放录音器） */
class ChatLeaveEffect(
    private val repo: ChatRepository,
    private val recorderState: MutableState<MediaRecorder?>
) : DisposableEffectResult {
    override fun dispose() {
        repo.setActivePeer(null)
        repo.setActiveGroup(null)
        try {
            recorderState.value?.release()
        } catch (_: Exception) {
        }
        // Cleared even when release throws, so a released recorder is not reused.
        recorderState.value = null
    }
}

/*
 * Connects push-to-talk recording to pointer input. Every captured state holder and dependency is
 * forwarded into one VoiceRecordPressHandler, and the tap detector calls it on each press. The
 * detector supplies the coroutine and the press scope, while the handler decides what happens to
 * the recording.
 */
package com.obdavex.im.ui

import android.content.Context
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.obdavex.im.data.ChatRepository
import com.obdavex.im.data.ChatState
import com.obdavex.im.data.Group
import com.obdavex.im.data.User
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Installs push-to-talk press detection on a pointer input scope.
 */
internal class VoiceRecordGestureDetector(
    private val chat: ChatState,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val uploading: MutableState<Boolean>,
    private val context: Context,
    private val recorder: MutableState<MediaRecorder?>,
    private val voiceFile: MutableState<File?>,
    private val recording: MutableState<Boolean>,
    private val recordStartedAt: MutableLongState,
    private val recordSeconds: MutableIntState,
    private val scope: CoroutineScope,
    private val group: Group?,
    private val repo: ChatRepository,
    private val peer: User,
) {
    /** Called from the modifier chain to install pointer input detection. */
    suspend fun invoke(pointerInputScope: PointerInputScope) {
        // One handler is built per invoke call and reused for every press that follows, so all
        // presses act on the same state holders.
        val handler = VoiceRecordPressHandler(
            chat, permissionLauncher, uploading, context, recorder, voiceFile,
            recording, recordStartedAt, recordSeconds, scope, group, repo, peer,
        )
        // detectTapGestures keeps suspending and handling gestures until the pointer input
        // coroutine is cancelled. Only onPress is given, so taps and long presses trigger nothing
        // else. Inside the lambda, this is the PressGestureScope that the handler needs for
        // tryAwaitRelease.
        pointerInputScope.detectTapGestures(
            onPress = { offset -> handler.onPress(this, offset) },
        )
    }
}

/*
 * Drives push-to-talk recording for one press. It ignores the press while an upload or a send is
 * in progress. If microphone permission is missing, it asks for it. Otherwise it starts recording,
 * suspends until the finger lifts or the gesture is cancelled, and then stops recording. All
 * recording state is shared with the caller through the Compose state holders passed into the
 * constructor.
 */
package com.obdavex.im.ui

import android.Manifest
import android.content.Context
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.obdavex.im.data.ChatRepository
import com.obdavex.im.data.ChatState
import com.obdavex.im.data.Group
import com.obdavex.im.data.User
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Handles press gesture for push-to-talk voice recording.
 */
internal class VoiceRecordPressHandler(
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
    /** Called from the gesture detector on every press interaction. */
    suspend fun onPress(pressScope: PressGestureScope, offset: Offset) {
        // Returning here ignores the press entirely, with no permission prompt and no recording,
        // so a new clip cannot begin while the previous one is uploading or a message is sending.
        if (uploading.value || chat.sending) return
        if (!hasRecordPermission(context)) {
            // Without permission this press only launches the request and never starts recording
            // afterwards, so the user has to press again once access is granted.
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            startRecording(
                context,
                recorder,
                voiceFile,
                recording,
                recordStartedAt,
                recordSeconds,
            )
            // tryAwaitRelease suspends for the rest of the press. It returns true when the finger
            // lifts normally and false when the gesture is cancelled, for example when another
            // handler consumes the pointer. When the button leaves composition or its pointer input
            // restarts, the wait itself is cancelled; that too counts as a cancelled press, so the
            // recorder is still stopped below.
            val released = try {
                pressScope.tryAwaitRelease()
            } catch (_: CancellationException) {
                false
            }
            if (released) {
                stopRecording(
                    scope,
                    recorder,
                    recordStartedAt,
                    recording,
                    voiceFile,
                    uploading,
                    group,
                    repo,
                    peer,
                    context,
                    send = true,
                )
            } else {
                // A cancelled press still stops the recorder, here with send = false, which is the
                // only argument that differs from the released branch.
                stopRecording(
                    scope,
                    recorder,
                    recordStartedAt,
                    recording,
                    voiceFile,
                    uploading,
                    group,
                    repo,
                    peer,
                    context,
                    send = false,
                )
            }
        }
    }
}

/*
 * Helpers the chat pieces call: toast, older pages, sending an uploaded file, push-to-talk
 * recording.
 */
package com.obdavex.im.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.obdavex.im.data.ChatRepository
import com.obdavex.im.data.Group
import com.obdavex.im.data.Message
import com.obdavex.im.data.User
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Shows a short toast from any thread (it is posted to the main one). */
internal fun toast(context: Context, text: String) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).show() }
}

/** Loads an older page: the same job as [LoadOlderMessagesAction], which does the work. */
internal suspend fun loadOlderMessages(group: Group?, repo: ChatRepository, peer: User) =
    coroutineScope { LoadOlderMessagesAction(group, repo, peer).invoke(this) }

/** Uploads the file and sends it to the group when there is one, else to the peer. */
internal suspend fun sendFile(
    group: Group?, repo: ChatRepository, peer: User?, file: File, kind: String, mime: String, filename: String, duration: Int = 0,
): Result<Message> = repo.sendMedia(if (group == null) peer?.id else null, group?.id, file, kind, mime, filename, duration)

internal fun hasRecordPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/** Starts recording AAC/MPEG-4 into a new file in cacheDir/voice; if the recorder cannot start, releases it and says so. */
internal fun startRecording(
    context: Context, recorder: MutableState<MediaRecorder?>, voiceFile: MutableState<File?>, recording: MutableState<Boolean>,
    recordStartedAt: MutableLongState, recordSeconds: MutableIntState,
) {
    val file = File(File(context.cacheDir, "voice").apply { mkdirs() }, "voice-${System.currentTimeMillis()}.m4a")
    file.createNewFile()
    @Suppress("DEPRECATION")
    val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
    try {
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder.setAudioSamplingRate(44100)
        mediaRecorder.setAudioEncodingBitRate(64000)
        mediaRecorder.setOutputFile(file.absolutePath)
        mediaRecorder.prepare()
        mediaRecorder.start()
    } catch (e: Exception) {
        mediaRecorder.release()
        file.delete()
        return toast(context, "无法开始录音")
    }
    recorder.value = mediaRecorder
    voiceFile.value = file
    recordStartedAt.longValue = System.currentTimeMillis()
    recordSeconds.intValue = 0
    recording.value = true
}

/** Stops the recorder; with send and a clip of at least one second, uploads and sends it as "voice", else deletes it. */
internal fun stopRecording(
    scope: CoroutineScope, recorder: MutableState<MediaRecorder?>, recordStartedAt: MutableLongState, recording: MutableState<Boolean>,
    voiceFile: MutableState<File?>, uploading: MutableState<Boolean>, group: Group?, repo: ChatRepository, peer: User?, context: Context, send: Boolean,
) {
    val mediaRecorder = recorder.value
    recorder.value = null
    // stop() throws when nothing usable was recorded (e.g. a very short press).
    val stopped = runCatching { mediaRecorder?.stop() }.isSuccess && mediaRecorder != null
    runCatching { mediaRecorder?.release() }
    recording.value = false
    val file = voiceFile.value ?: return
    voiceFile.value = null
    val seconds = ((System.currentTimeMillis() - recordStartedAt.longValue) / 1000).toInt()
    if (!send || !stopped || seconds < 1) {
        file.delete()
        if (send) toast(context, "说话时间太短")
        return
    }
    scope.launch {
        uploading.value = true
        try {
            sendFile(group, repo, peer, file, "voice", "audio/mp4", file.name, seconds).onFailure { toast(context, it.message ?: "语音发送失败") }
        } finally {
            uploading.value = false
            file.delete()
        }
    }
}

/*
 * Copies a user-picked document into the cache on the IO dispatcher and sends it as a "file"
 * message, keeping the uploading flag true for the whole attempt.
 */
package com.obdavex.im.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obdavex.im.core.MediaFiles
import com.obdavex.im.data.ChatRepository
import com.obdavex.im.data.Group
import com.obdavex.im.data.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 发送用户选择的文件附件 */
internal suspend fun sendPickedFile(
    context: Context,
    uri: Uri,
    uploading: MutableState<Boolean>,
    group: Group?,
    repo: ChatRepository,
    peer: User?
) {
    uploading.value = true
    try {
        val mime = MediaFiles.mime(context, uri)
        val file = withContext(Dispatchers.IO) { MediaFiles.copyToCache(context, uri) }
        // A failed Result and a thrown exception both end in a toast; the display name comes from
        // the original uri, not from the cached copy.
        sendFile(group, repo, peer, file, "file", mime, MediaFiles.fileName(context, uri)).onFailure {
            toast(context, it.message ?: "附件发送失败")
        }
    } catch (e: Exception) {
        toast(context, e.message ?: "附件发送失败")
    } finally {
        // Runs after success, failure or exception, so the flag is never left true.
        uploading.value = false
    }
}

/*
 * Sends a picked image or video: images are compressed off the main thread and sent as JPEG,
 * anything else is copied to cache and sent as video, with the uploading flag raised for the whole
 * attempt.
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

/** 发送用户选择的图片或视频 */
internal suspend fun sendPickedMedia(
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
        // Any MIME type not starting with "image/" takes the video branch.
        if (mime.startsWith("image/")) {
            val file = withContext(Dispatchers.IO) { MediaFiles.compressImage(context, uri) }
            // MIME is fixed to image/jpeg and the name comes from the compressed file rather than
            // the uri.
            sendFile(group, repo, peer, file, "image", "image/jpeg", file.name).onFailure {
                toast(context, it.message ?: "图片发送失败")
            }
        } else {
            val file = withContext(Dispatchers.IO) { MediaFiles.copyToCache(context, uri) }
            sendFile(group, repo, peer, file, "video", mime, MediaFiles.fileName(context, uri)).onFailure {
                toast(context, it.message ?: "视频发送失败")
            }
        }
    } catch (e: Exception) {
        toast(context, e.message ?: "发送失败")
    } finally {
        // Cleared in finally so every exit path resets the flag.
        uploading.value = false
    }
}

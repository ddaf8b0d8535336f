/*
 * One row of the chat list (date divider, bubble, clock) and what tapping an attachment does.
 */
package com.obdavex.im.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.obdavex.im.R
import com.obdavex.im.core.AppGraph
import com.obdavex.im.data.Message
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CancellationException

/** A date divider when TimeFormat asks for one, then the recalled notice or the bubble (menu anchored to it) with its clock. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatMessageItem(
    message: Message, previous: Message?, isMe: Boolean, senderName: String?, selecting: Boolean, selected: Boolean,
    onClick: () -> Unit, onLongClick: () -> Unit, menu: @Composable () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val small = MaterialTheme.typography.labelSmall
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        // The first message always gets a divider. After that, TimeFormat compares the previous
        // and the current sentAt. A blank string means no divider.
        val divider = if (previous == null || TimeFormat.shouldShowDivider(previous.sentAt, message.sentAt)) TimeFormat.divider(message.sentAt) else ""
        if (divider.isNotBlank()) Text(divider, Modifier.fillMaxWidth().padding(vertical = 6.dp), textAlign = TextAlign.Center, style = small, color = colors.outline)
        // A recalled message shows only a centered notice, with no bubble, click handler, menu or
        // clock.
        if (message.recalled) {
            Text(if (isMe) "你撤回了一条消息" else "消息已撤回", Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = small, color = colors.outline)
        } else Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Checking the box routes to onClick, the same handler a tap on the bubble uses, which
            // the caller turns into a toggle while selecting.
            if (selecting) Checkbox(checked = selected, onCheckedChange = { onClick() })
            // Caps the bubble at 280 dp so long texts wrap.
            Column(Modifier.widthIn(max = 280.dp), horizontalAlignment = if (isMe) Alignment.End else Alignment.Start) {
                // The caller passes null for its own messages and in direct chats, so no name line
                // appears there.
                if (senderName != null) Text(senderName, style = small, color = colors.outline)
                // The Box makes the menu anchor to the bubble and not to the whole row.
                Box {
                    // The click handler comes after clip and background, so the ripple stays
                    // inside the rounded shape. The padding comes after it, so the padded area is
                    // clickable as well.
                    Column(
                        Modifier.clip(RoundedCornerShape(12.dp)).background(if (isMe) colors.primaryContainer else colors.surfaceVariant)
                            .combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(horizontal = 10.dp, vertical = 6.dp),
                    ) {
                        // The quote shows a preview, or a fixed notice when the quoted message was
                        // recalled.
                        message.quote?.let {
                            Text(
                                if (it.recalled) "引用的消息已撤回" else preview(it.type, it.text),
                                Modifier.padding(bottom = 4.dp).background(colors.surface.copy(alpha = 0.6f), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                                style = MaterialTheme.typography.bodySmall, color = colors.outline, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                        }
                        MessageBody(message)
                    }
                    // The menu is always composed here; the caller decides whether it is expanded.
                    menu()
                }
                // The time is shown under every non-recalled bubble.
                Text(TimeFormat.clock(message.sentAt), style = small, color = colors.outline)
            }
        }
    }
}

/**
 * Chooses the body by message type. Types without a handled media body fall through to the plain
 * text.
 */
@Composable
private fun MessageBody(message: Message) {
    val media = message.media
    // Video and file share the same icon-and-name layout and differ only in the icon and the
    // labels.
    val video = message.type == "video"
    when {
        message.type == "image" && media != null -> {
            // 180 dp wide, the stored aspect ratio kept within 80..260 dp of height.
            val height = if (media.width > 0 && media.height > 0) (180 * media.height / media.width).coerceIn(80, 260) else 180
            // A relative media url is made absolute. A null url passes null to RemoteImage.
            RemoteImage(media.url?.let { AppGraph.api.absoluteUrl(it) }, "图片", Modifier.size(180.dp, height.dp).clip(RoundedCornerShape(8.dp)))
        }
        // A voice message shows its duration even without media, falling back to 0.
        message.type == "voice" -> Text("▶ 语音 ${media?.duration ?: 0}″")
        (video || message.type == "file") && media != null -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(if (video) R.drawable.ic_media else R.drawable.ic_file), contentDescription = null, Modifier.padding(end = 8.dp).size(28.dp))
            Column {
                // A blank filename falls back to a generic label for the type.
                Text(media.filename.ifBlank { if (video) "视频" else "文件" }, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Only videos get the type prefix before the size.
                Text((if (video) "视频 · " else "") + formatSize(media.size), style = MaterialTheme.typography.labelSmall)
            }
        }
        else -> Text(message.text)
    }
}

/** The short text standing for a message of this type: its text, or [图片] and the like. */
internal fun preview(type: String, text: String): String =
    mapOf("image" to "[图片]", "video" to "[视频]", "file" to "[文件]", "voice" to "[语音]")[type] ?: text

/**
 * 1 shl 20 is 1048576 and 1 shl 10 is 1024. Example: 1536 bytes gives "1.5 KB", and 1048575 gives
 * "1024.0 KB". Locale.US keeps the decimal point a dot.
 */
internal fun formatSize(bytes: Long): String = when {
    bytes >= 1 shl 20 -> String.format(Locale.US, "%.1f MB", bytes / 1048576.0)
    bytes >= 1 shl 10 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> "$bytes B"
}

/** Downloads into cacheDir/shared (R.xml.file_paths), then plays a voice clip (a tap while one plays stops it) or opens a viewer. */
internal suspend fun openAttachment(context: Context, message: Message) {
    // A message without media does nothing.
    val media = message.media ?: return
    // If a clip is playing, this tap only stops it. So tapping any voice message during playback
    // stops the playback rather than switching clips.
    if (message.type == "voice" && VoicePlayer.stop()) return
    try {
        // The download url is preferred over the display url.
        val path = media.downloadUrl ?: media.url ?: throw IOException("文件地址缺失")
        // Slashes are replaced so the name stays a single file inside shared/. A blank name falls
        // back to kind-id. A file with the same name is overwritten.
        val file = File(File(context.cacheDir, "shared").apply { mkdirs() }, media.filename.replace('/', '_').ifBlank { "${media.kind}-${media.id}" })
        // The whole body is fetched into memory and then written in one go.
        file.writeBytes(AppGraph.api.download(AppGraph.api.absoluteUrl(path)))
        // A voice clip plays in place and never opens a viewer.
        if (message.type == "voice") return VoicePlayer.play(file)
        // The provider authority and the shared/ directory must match the manifest's FileProvider
        // and its paths file, or getUriForFile throws into the catch below. The read grant lets
        // the viewer open the content URI.
        context.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(context, "com.obdavex.im.files", file), media.mime.ifBlank { "*/*" })
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that the Exception catch below does not swallow the
        // coroutine's cancellation.
        throw e
    } catch (e: Exception) {
        // The toast text is chosen by the kind of failure, with a fixed fallback when the
        // exception has no message.
        toast(context, if (e is ActivityNotFoundException) "没有可以打开此文件的应用" else e.message ?: "打开失败")
    }
}

/** Holds the one MediaPlayer that plays voice clips. */
internal object VoicePlayer {
    /**
     * At most one clip plays at a time, and only this field tracks it.
     */
    private var player: MediaPlayer? = null

    fun play(file: File) {
        // The current clip is stopped first, so starting a new one never overlaps.
        stop()
        val p = MediaPlayer()
        runCatching {
            p.setDataSource(file.absolutePath)
            // On completion the player is released. The field is cleared only if it still points
            // at this player, so a newer player is not lost.
            p.setOnCompletionListener { if (player === it) player = null; it.release() }
            p.prepare()
            p.start()
        }.onFailure { p.release(); throw it }
        // The player is stored only after start() succeeds, so stop() never sees a half-prepared
        // player.
        player = p
    }

    /** Stops and releases the player; true when one was playing. */
    fun stop(): Boolean {
        val p = player ?: return false
        player = null
        // stop() can throw in some player states. Wrapping it lets release() still run.
        runCatching { p.stop() }
        p.release()
        // A true result tells openAttachment that this tap was used up by stopping.
        return true
    }
}

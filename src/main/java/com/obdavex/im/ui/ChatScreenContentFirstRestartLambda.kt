/*
 * Keeps the twelve values a chat message's content was composed with so Compose can restart that
 * content later. The runtime calls invoke with a Composer and an Int, and both go to
 * chatScreenContentFirstRestart after the stored values, so the field order must match that
 * function's parameter order.
 */
package com.obdavex.im.ui

import androidx.compose.runtime.Composer
import com.obdavex.im.data.Message

// Recomposition callback that re-runs the content with the captured arguments.
internal class ChatScreenContentFirstRestartLambda(
    private val `$message`: Message,
    private val `$isMe`: Boolean,
    private val `$showActions`: Boolean,
    private val `$isMultiSelected`: Boolean,
    private val `$isEditMode`: Boolean,
    private val `$onDoubleTap`: () -> Unit,
    private val `$onLongPress`: () -> Unit,
    private val `$onReply`: () -> Unit,
    private val `$onForward`: () -> Unit,
    private val `$onDelete`: () -> Unit,
    private val `$disappearingMode`: Int,
    private val `$disappearingTimeout`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Both arguments come from the runtime and are passed on unchanged, after all captured values.
   */
  override operator fun invoke(p1: Composer, p2: Int) {
    chatScreenContentFirstRestart(`$message`, `$isMe`, `$showActions`,
        `$isMultiSelected`, `$isEditMode`, `$onDoubleTap`, `$onLongPress`, `$onReply`,
        `$onForward`, `$onDelete`, `$disappearingMode`, `$disappearingTimeout`, p1, p2)
  }
}

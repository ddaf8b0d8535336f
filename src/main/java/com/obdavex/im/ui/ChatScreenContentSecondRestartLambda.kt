/*
 * Stores the arguments of a chat message's content so that Compose can replay them on restart
 * through chatScreenContentSecondRestart. The runtime's Composer and Int arrive in invoke and are
 * appended after the twelve stored values, so adding a field means changing both the constructor
 * and that call.
 */
package com.obdavex.im.ui

import androidx.compose.runtime.Composer
import com.obdavex.im.data.Message

// Recomposition callback that re-runs the content with the captured arguments.
internal class ChatScreenContentSecondRestartLambda(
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
   * Nothing is recomputed here; each restart reuses the values captured at construction.
   */
  override operator fun invoke(p1: Composer, p2: Int) {
    chatScreenContentSecondRestart(`$message`, `$isMe`, `$showActions`,
        `$isMultiSelected`, `$isEditMode`, `$onDoubleTap`, `$onLongPress`, `$onReply`,
        `$onForward`, `$onDelete`, `$disappearingMode`, `$disappearingTimeout`, p1, p2)
  }
}

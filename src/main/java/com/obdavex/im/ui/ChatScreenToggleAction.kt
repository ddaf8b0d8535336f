/*
 * Adds this message's id to the selection, or removes it if it is already selected.
 */
package com.obdavex.im.ui

import androidx.compose.runtime.MutableState

import com.obdavex.im.data.Message

/** 选中/取消选中该消息。 */
internal class ChatScreenToggleAction(
    private val message: Message,
    private val selectedIds: MutableState<Set<Long>>,
) : (() -> Unit) {
    override fun invoke() {
        // A new set is built and assigned, never mutated in place; for example {1, 2} with id 2
        // becomes {1}.
        selectedIds.value =
            if (message.id in selectedIds.value) {
                selectedIds.value - message.id
            } else {
                selectedIds.value + message.id
            }
    }
}

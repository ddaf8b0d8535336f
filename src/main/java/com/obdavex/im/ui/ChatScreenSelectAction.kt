/*
 * Replaces the whole selection with this message's id alone, dropping earlier ids.
 */
package com.obdavex.im.ui

import androidx.compose.runtime.MutableState

import com.obdavex.im.data.Message

internal class ChatScreenSelectAction(private val message: Message, private val selectedIds: MutableState<Set<Long>>) : (() -> Unit) {
    override fun invoke() {
        selectedIds.value = setOf(message.id)
    }
}

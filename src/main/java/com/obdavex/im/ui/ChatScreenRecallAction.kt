/*
 * Stores this message as the recall target, replacing any earlier target.
 */
package com.obdavex.im.ui

import androidx.compose.runtime.MutableState

import com.obdavex.im.data.Message

internal class ChatScreenRecallAction(private val message: Message, private val recallTarget: MutableState<Message?>) : (() -> Unit) {
    override fun invoke() {
        recallTarget.value = message
    }
}

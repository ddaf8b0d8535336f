/*
 * Sets the messages to forward to a one-item list holding this message, replacing any earlier
 * list.
 */
package com.obdavex.im.ui

import androidx.compose.runtime.MutableState

import com.obdavex.im.data.Message

internal class ChatScreenForwardAction(
    private val message: Message,
    private val forwardMessages: MutableState<List<Message>?>,
) : (() -> Unit) {
    override fun invoke() {
        forwardMessages.value = listOf(message)
    }
}

/*
 * Stores this message as the quoted one, replacing whatever was quoted before.
 */
package com.obdavex.im.ui

import androidx.compose.runtime.MutableState

import com.obdavex.im.data.Message

internal class ChatScreenQuoteAction(private val message: Message, private val quoted: MutableState<Message?>) : (() -> Unit) {
    override fun invoke() {
        quoted.value = message
    }
}

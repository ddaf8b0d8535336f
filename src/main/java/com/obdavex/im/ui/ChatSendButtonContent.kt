/*
 * Renders the inside of the send button, choosing on chat.sending between a small progress spinner
 * and the themed send icon.
 */
package com.obdavex.im.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.obdavex.im.R
import com.obdavex.im.data.ChatState

/** Button content: either a progress spinner while sending or the send icon. */
internal class ChatSendButtonContent(
    private val chat: ChatState
) : @Composable () -> Unit {
    /**
     * The spinner is 20.dp with a 2.dp stroke so it fits where the icon would sit, and the icon
     * carries a content description for accessibility services.
     */
    @Composable
    override fun invoke() {
        if (chat.sending) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Icon(
                painter = painterResource(R.drawable.ic_send),
                contentDescription = "发送",
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

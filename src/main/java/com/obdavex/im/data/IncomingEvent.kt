/*
 * A closed set of incoming events, each carrying a message, push notification or text, so a `when`
 * over it can cover every case without an else branch.
 */
package com.obdavex.im.data

sealed interface IncomingEvent {
    data class NewMessage(val message: Message, val peerId: String, val senderName: String, val mine: Boolean) : IncomingEvent
    data class GroupMessage(val message: Message, val groupId: String, val groupName: String, val senderName: String, val mine: Boolean) : IncomingEvent
    data class NewPush(val notification: PushNotification) : IncomingEvent
    /**
     * Group and friend changes carry only a text string, not structured data.
     */
    data class GroupChanged(val message: String) : IncomingEvent
    data class FriendChanged(val message: String) : IncomingEvent
    data class MessageRecalled(val message: Message) : IncomingEvent
}

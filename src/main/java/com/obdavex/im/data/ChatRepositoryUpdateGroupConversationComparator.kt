/*
 * Sorts group conversations by highest last message id first, treating a missing last message as
 * id 0.
 */
package com.obdavex.im.data

class ChatRepositoryUpdateGroupConversationComparator : Comparator<GroupConversation> {
        override fun compare(a: GroupConversation, b: GroupConversation): Int =
            compareValues(b.lastMessage?.id ?: 0L, a.lastMessage?.id ?: 0L)
    }

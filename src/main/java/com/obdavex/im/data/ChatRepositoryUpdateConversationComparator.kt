/*
 * Orders conversations by last message id, highest first; a conversation with no last message
 * counts as 0.
 */
package com.obdavex.im.data

class ChatRepositoryUpdateConversationComparator : Comparator<Conversation> {
            override fun compare(a: Conversation, b: Conversation): Int =
                compareValues(b.lastMessage?.id ?: 0L, a.lastMessage?.id ?: 0L)
        }

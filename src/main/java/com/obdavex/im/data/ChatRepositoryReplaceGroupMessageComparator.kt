/*
 * Orders messages by ascending id, so lower ids come first.
 */
package com.obdavex.im.data

class ChatRepositoryReplaceGroupMessageComparator : Comparator<Message> {
        override fun compare(a: Message, b: Message): Int = compareValues(a.id, b.id)
    }

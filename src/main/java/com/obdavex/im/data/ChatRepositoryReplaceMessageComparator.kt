/*
 * Sorts messages by id in ascending order, smallest id first.
 */
package com.obdavex.im.data

class ChatRepositoryReplaceMessageComparator : Comparator<Message> {
            override fun compare(a: Message, b: Message): Int = compareValues(a.id, b.id)
        }

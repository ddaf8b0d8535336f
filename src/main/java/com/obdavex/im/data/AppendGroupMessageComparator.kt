/*
 * Orders messages by ascending id; a null message on either side throws NullPointerException.
 */
package com.obdavex.im.data

import java.util.Comparator

import kotlin.comparisons.compareValues

class AppendGroupMessageComparator : Comparator<Message?> {
    override fun compare(
        a: Message?,
        b: Message?,
    ): Int = compareValues(a!!.id, b!!.id)
}

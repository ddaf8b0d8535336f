/*
 * Sorts messages by ascending id and throws NullPointerException when either message is null.
 */
package com.obdavex.im.data

import java.util.Comparator

import kotlin.comparisons.compareValues

class AppendMessageComparator : Comparator<Message?> {
    override fun compare(
        a: Message?,
        b: Message?,
    ): Int = compareValues(a!!.id, b!!.id)
}

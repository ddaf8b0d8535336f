/*
 * Ranks Message objects by id, smallest first, for sorting.
 */
package com.obdavex.im.data

/**
 * @description «加载更早消息记录»时使用的比较器
 */
class LoadOlderMessageIdComparator: Comparator<Message> {
    override fun compare(a: Message?, b: Message?): Int {
        // If either argument is null, this throws NullPointerException.
        val index1 = a!!.id
        val index2 = b!!.id

        return when {
            index1 < index2 -> { -1 }
            // Equal ids return 0.
            index1 == index2 -> { 0 }
            else -> { 1 }
        }
    }
}

/*
 * Compares Message objects by Long id, so sorting yields ascending order.
 */
package com.obdavex.im.data

/**
 * @description «加载群聊更早消息记录»时使用的比较器
 */
class LoadOlderGroupMessageIdComparator: Comparator<Message> {
    override fun compare(a: Message?, b: Message?): Int {
        val index1: Long = a!!.id
        val index2: Long = b!!.id

        // Ids 9 and 4 return 1, placing 4 first.
        return when {
            index1 < index2 -> { -1 }
            index1 == index2 -> { 0 }
            else -> { 1 }
        }
    }
}

/*
 * Compares two Message objects by their Long id, in ascending order.
 */
package com.obdavex.im.data

/**
 * @description «加载群聊消息记录»时使用的比较器
 */
class LoadGroupChatMessageIdComparator: Comparator<Message> {
    override fun compare(a: Message?, b: Message?): Int {
        val index1: Long = a!!.id
        val index2: Long = b!!.id

        // Ids 3 and 7 give -1, so 3 sorts first.
        return when {
            index1 < index2 -> { -1 }
            index1 == index2 -> { 0 }
            else -> 1
        }
    }
}

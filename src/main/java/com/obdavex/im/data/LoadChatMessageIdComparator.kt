/*
 * Orders Message objects by ascending id, so sorting places smaller ids first.
 */
package com.obdavex.im.data

/**
 * @description «加载与某人的消息记录»时使用的比较器
 */
class LoadChatMessageIdComparator: Comparator<Message> {
    override fun compare(a: Message?, b: Message?): Int {
        // A null argument throws NullPointerException here.
        val index1: Long = a!!.id
        val index2: Long = b!!.id

        return when {
            index1 < index2 -> { -1 }
            index1 == index2 -> { 0 }
            else -> 1
        }
    }
}

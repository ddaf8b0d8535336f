/*
 * Builds an item's key from its index and the message at that index.
 */
package com.obdavex.im.ui

import com.obdavex.im.data.Message

internal class ChatScreenItemKey(private val key: (Int, Any) -> Any, private val items: List<Message>) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(it, items[it])
}

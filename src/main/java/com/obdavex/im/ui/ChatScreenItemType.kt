/*
 * Returns null for every index, so all messages share one content type; an index outside items
 * still throws.
 */
package com.obdavex.im.ui

import com.obdavex.im.data.Message

// Default content type: the item is read but no type is assigned.
internal class ChatScreenItemType(private val items: List<Message>) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        items[it]
        return null
    }
}

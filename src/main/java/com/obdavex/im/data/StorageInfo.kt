/*
 * The account's storage figures: bytes used by its media, its quota and the number of files.
 */
package com.obdavex.im.data

data class StorageInfo(
    val usedBytes: Long = 0L,
    val quotaBytes: Long = 0L,
    val fileCount: Int = 0,
)

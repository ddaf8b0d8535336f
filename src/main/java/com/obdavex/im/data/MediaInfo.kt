/*
 * Describes one media attachment; kind defaults to file, numbers to zero.
 */
package com.obdavex.im.data

data class MediaInfo(
    val id: String = "",
    val kind: String = "file",
    val filename: String = "",
    val mime: String = "",
    val size: Long = 0L,
    val duration: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val url: String? = null,
    val downloadUrl: String? = null,
)

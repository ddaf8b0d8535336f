/*
 * Wraps upload results in a MediaInfo, which defaults to an empty one.
 */
package com.obdavex.im.data

data class MediaUploadResponse(
    val media: MediaInfo = MediaInfo()
)

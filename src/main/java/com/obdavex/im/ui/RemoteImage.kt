/*
 * Shows a bitmap fetched by URL and draws a box in the theme's surfaceVariant colour until a
 * bitmap is available. produceState takes its first value synchronously from ImageCache.get. It
 * then runs again whenever url changes and calls ImageCache.load on the IO dispatcher.
 */
package com.obdavex.im.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 远程图片：通过 [ImageCache] 加载，加载前显示占位底色。 */
@Composable
fun RemoteImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // 先同步取缓存作为初始值，再在 IO 线程异步加载
    val bitmap by produceState<Bitmap?>(initialValue = if (url != null) ImageCache.get(url) else null, url) {
        // A null or blank url sets the state back to null, so only the placeholder shows.
        if (url.isNullOrBlank()) {
            value = null
            return@produceState
        }
        // runCatching turns any exception from load into null, so a failed load replaces even a
        // cached initial bitmap with the placeholder.
        value = withContext(Dispatchers.IO) { runCatching { ImageCache.load(url) }.getOrNull() }
    }
    // The value is copied to a local because a delegated property cannot be smart-cast to
    // non-null.
    val loaded = bitmap
    if (loaded != null) {
        Image(
            bitmap = loaded.asImageBitmap(),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    } else {
        // The placeholder uses the caller's modifier, so it takes the same size and shape as the
        // image would.
        Box(modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant))
    }
}

/*
 * Defines the brand colours, light and dark Material 3 colour schemes built from them, and the
 * theme composable that picks one. ObdavexTheme uses DarkColors when darkTheme is true, which
 * defaults to the system setting. It wraps content in MaterialTheme so descendants read these
 * colours through MaterialTheme.colorScheme, as RemoteImage does for its placeholder.
 */
package com.obdavex.im.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 品牌色
 *
 * - 主色 / 辅色 / 在线绿 / 警示黄
 */
val BrandBlue = Color(0xFF12B7F5)
/**
 * Only the light scheme uses this as its secondary colour; the dark scheme uses its own lighter
 * blues.
 */
val BrandDeep = Color(0xFF0E9BD8)
/**
 * OnlineGreen and WarningAmber are not assigned to any scheme role, so they stay the same in light
 * and dark mode.
 */
val OnlineGreen = Color(0xFF31C48D)
val WarningAmber = Color(0xFFF59E0B)

/** 浅色方案。 */
private val LightColors = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE3F7FF),
    onPrimaryContainer = Color(0xFF075A7A),
    secondary = BrandDeep,
    surface = Color.White,
    surfaceVariant = Color(0xFFF5F6F8),
    onSurface = Color(0xFF111214),
    onSurfaceVariant = Color(0xFF7E848E),
    outline = Color(0xFFE3E6EB),
    background = Color(0xFFF2F3F5),
    onBackground = Color(0xFF111214),
    error = Color(0xFFF54A45),
    onError = Color.White,
)

/** 深色方案。 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF3CC8FF),
    onPrimary = Color(0xFF00344A),
    primaryContainer = Color(0xFF06384D),
    onPrimaryContainer = Color(0xFFBDEBFF),
    secondary = Color(0xFF66D4FF),
    surface = Color(0xFF1B1D21),
    surfaceVariant = Color(0xFF262A2F),
    onSurface = Color(0xFFE9EBEF),
    onSurfaceVariant = Color(0xFF9AA0A8),
    outline = Color(0xFF33383F),
    background = Color(0xFF111214),
    onBackground = Color(0xFFE9EBEF),
    error = Color(0xFFFF6B66),
    onError = Color.White,
)

/** 应用主题入口。 */
@Composable
fun ObdavexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Roles that neither scheme sets keep the Material defaults from lightColorScheme or
    // darkColorScheme.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}

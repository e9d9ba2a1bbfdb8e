/*
 * Wraps Compose content in MaterialTheme and picks its color scheme from two flags. When
 * dynamicColor is true and the device runs Android 12 (API 31, S) or later, it uses the
 * system-generated dynamic scheme. Otherwise it falls back to the fixed dark or light schemes
 * built from the Color.kt values. darkTheme defaults to the system setting, so the chosen scheme
 * follows it when the composable recomposes. Typography is always the app's own value, whichever
 * scheme is picked.
 */
package com.obrirex.oa.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

// 深色主题颜色
// 定义深色主题的 ColorScheme
private val DarkColorScheme = darkColorScheme(
    primary = Purple80, // 主要颜色，例如按钮、标题等的背景色
    secondary = PurpleGrey80, // 次要颜色，用于区分层次
    tertiary = Pink80 // 第三颜色，主要用于强调或辅助元素
)

// 浅色主题颜色
// 定义浅色主题的 ColorScheme
private val LightColorScheme = lightColorScheme(
    primary = Purple40, // 主要颜色，背景色等
    secondary = PurpleGrey40, // 次要颜色
    tertiary = Pink40 // 第三颜色，主要用于强调或辅助元素
)

// 定义应用的主题
@Composable
fun JavaAndroidApplicationTheme(
    // 默认使用系统主题
    darkTheme: Boolean = isSystemInDarkTheme(), // 深色主题开关，跟随系统
    // 动态颜色是一种 Material You 功能，默认启用，适用于 Android 12+ 设备
    dynamicColor: Boolean = true, // 默认启用动态颜色，除非明确禁用
    content: @Composable () -> Unit // 内容区域
) {
    // 根据条件动态选择颜色方案
    val colorScheme = when {
        // 如果启用动态颜色且系统版本支持（Android 12+）
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // LocalContext is read only in this branch, because the dynamic scheme builders need a
            // Context to get the system's colors.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context)
            else dynamicLightColorScheme(context)
        }
        // 否则回退到固定颜色方案（深色或浅色）
        else -> {
            // Reached when dynamicColor is false or the SDK is below 31; for example,
            // dynamicColor=true on Android 11 still lands here.
            if (darkTheme) DarkColorScheme else LightColorScheme
        }
    }

    // 设置颜色方案的样式
    MaterialTheme(
        colorScheme = colorScheme, // 颜色方案
        typography = Typography, // 使用应用自定义的 Typography
        content = content // 内容区域
    )
}

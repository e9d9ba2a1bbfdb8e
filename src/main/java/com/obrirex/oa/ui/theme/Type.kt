package com.obrirex.oa.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// 定义应用的字体样式
val Typography = Typography(
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default, // 使用系统的默认字体
        fontWeight = FontWeight.Normal, // 普通字重
        fontSize = 16.sp, // 字体大小为 16sp
        lineHeight = 24.sp, // 行高为 24sp
        letterSpacing = 0.5.sp // 字母间距为 0.5sp
    ),
)

package com.obrirex.oa.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * 扩展函数，用于检查设备是否在线
 *
 * @return 如果设备存在有效的互联网连接，则返回true；否则返回false。
 */
fun Context.isOnline(): Boolean {
    // 获取当前系统的连接管理器实例
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // 获取当前活动网络的网络能力
    val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

    // 检查网络能力是否存在且具有互联网连接和验证过的连接能力
    return capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

/*
 * Creates a random UUID device token on the first call, keeps it in the push preferences and
 * reports it on every call through a blocking HTTP POST, so callers must stay off the main thread.
 */
package com.obrirex.oa.utils

import android.content.Context
import androidx.core.content.edit
import java.util.UUID

/**
 * 推送初始化：为本次安装生成设备 token（只生成一次，保存在 SharedPreferences），并上报给 OA 服务器
 */
object PushInitializer {
    fun initPush(context: Context) {
        val prefs = context.getSharedPreferences(DeviceTokenUpdater.PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(DeviceTokenUpdater.KEY_TOKEN, null) == null) {
            prefs.edit(commit = true) { putString(DeviceTokenUpdater.KEY_TOKEN, UUID.randomUUID().toString()) }
        }
        DeviceTokenUpdater.updateDeviceToken(context)
    }
}

package com.obrirex.oa.utils

import android.content.Context
import android.util.Log
import com.obrirex.oa.R
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 向 OA 服务器上报设备 token 与当前用户的绑定关系，用于推送审批流程提醒
 */
object DeviceTokenUpdater {
    const val PREFS = "push_prefs"
    const val KEY_TOKEN = "device_token"

    /**
     * POSTs the saved user id, this install's token and the logout mark; with no token yet,
     * nothing is sent. A failed request is only logged.
     */
    fun updateDeviceToken(context: Context, logout: Boolean = false) {
        val token = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null) ?: return
        val userId = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getInt("user_id", 0)
        val body = JSONObject().put("userId", userId).put("deviceToken", token).put("logout", logout).toString()
        try {
            val connection = URL(context.getString(R.string.oa_server_url) + "api/device-token").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
            Log.d("示例公司OA 推送", "设备token已上报: HTTP ${connection.responseCode}")
            connection.disconnect()
        } catch (e: IOException) {
            Log.e("示例公司OA 推送", "设备token上报失败", e)
        }
    }
}

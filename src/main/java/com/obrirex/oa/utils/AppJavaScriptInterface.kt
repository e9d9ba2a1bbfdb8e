/*
 * Exposes three methods to page JavaScript through a WebView bridge, tying web login and logout to
 * native side effects. On login, the page's JSON is reduced to an integer id and stored in private
 * preferences. Then, if the context is a MainActivity that lacks notification permission, a
 * permission request is raised. After that, the device token update runs through
 * DeviceTokenUpdater. Logout only logs and calls the same updater with a true flag.
 */
package com.obrirex.oa.utils

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.edit
import com.obrirex.oa.activity.MainActivity
import org.json.JSONException
import org.json.JSONObject
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException

// 定义应用程序的JavaScript接口类
class AppJavaScriptInterface(
    private val context: Context, // Android上下文
    private val webView: WebView // WebView实例，用于与JavaScript交互
) {

    /**
     * 接收JavaScript传来的用户信息
     * 注解@JavascriptInterface使得该方法可以从JavaScript环境中被访问
     * @param userInfoJson 用户信息的JSON字符串
     */
    @JavascriptInterface
    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    fun sendUserInfo(userInfoJson: String?) {
        // Null, empty or whitespace-only input returns here, so nothing is stored and no token
        // update happens.
        if (userInfoJson.isNullOrBlank()) {
            Log.w("示例公司OA WebView", "Received empty or null user info string.")
            return
        }

        // Only JSONException is caught; any exception DeviceTokenUpdater raises passes out of this
        // method uncaught.
        try {
            // Malformed JSON throws here and goes to the catch below, leaving any previously
            // stored user_id unchanged.
            val jsonObject = JSONObject(userInfoJson)
            // 从 JSON 中只取出需要的字段
            val userId = jsonObject.optInt("id", 0) // 提供默认值

            // A missing id, or one that cannot be read as a number, yields 0; for example,
            // {"name":"a"} logs and stores userId=0.
            Log.d("示例公司OA WebView", "用户已登录: userId=$userId")

            // 立即把用户 id 保存到本地（SharedPreferences）
            context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                .edit {
                    // The KTX edit block applies without commit by default and overwrites any
                    // earlier user_id.
                    putInt("user_id", userId)
                }

            // The is-check smart-casts context so the MainActivity request can be called; any
            // other Context type skips the prompt.
            if (context is MainActivity && !context.hasRequiredPermissions(PermissionType.PUSH)) {
                context.requestRequiredPermissions(PermissionType.PUSH)
            }

            // 请求远程服务器更新推送token
            DeviceTokenUpdater.updateDeviceToken(context)

        } catch (e: JSONException) {
            // 如果解析失败，记录错误日志
            Log.e("示例公司OA WebView", "Error parsing user info JSON. Raw input: $userInfoJson", e)
        }
    }

    /**
     * 供JavaScript请求推送通知权限
     * 注解@JavascriptInterface使得该方法可以从JavaScript环境中被访问
     */
    @JavascriptInterface
    fun requirePushNotificationPermission() {
        Log.d("示例公司OA WebView", "requirePushNotificationPermission")

        // Same guard as in sendUserInfo: no request is made when the permission is already held or
        // the context is not a MainActivity.
        if (context is MainActivity && !context.hasRequiredPermissions(PermissionType.PUSH)) {
            context.requestRequiredPermissions(PermissionType.PUSH)
        }
    }

    /**
     * 用户登出
     */
    @JavascriptInterface
    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        JSONException::class
    )
    fun logout() {
        // Unlike sendUserInfo, this reads no JSON and leaves preferences untouched; it only passes
        // true as the updater's second argument.
        Log.d("示例公司OA WebView", "用户已登出")

        // 请求远程服务器更新推送token
        DeviceTokenUpdater.updateDeviceToken(context, true)
    }

}

/*
 * Builds the main screen in Compose. Until privacy consent is given, only the consent dialog is
 * composed; agreeing stores the flag, flips local state and calls activity.initializeApp(). After
 * consent, a full-screen box stacks the OA WebView (or an offline message), the rationale bar and
 * a settings button, and two permission dialogs are composed beside it. The dialogs read and clear
 * MutableState flags held by MainActivity. The WebView's chrome client hands the file-chooser
 * callback and temp capture URIs to activity fields, so the activity holds the state shared by the
 * page, the permission flow and the chooser result.
 */
package com.obrirex.oa.activity

import android.content.SharedPreferences
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.edit
import com.obrirex.oa.R
import com.obrirex.oa.components.PrivacyDialog
import com.obrirex.oa.utils.AppJavaScriptInterface
import com.obrirex.oa.utils.PermissionType
import com.obrirex.oa.utils.createTempImageUri
import com.obrirex.oa.utils.createTempVideoUri
import com.obrirex.oa.utils.isOnline
import com.obrirex.oa.utils.launchFileChooser

/**
 * 主界面：首次启动先征得隐私同意，之后展示 OA 网页、权限说明条与权限弹窗
 */
@Composable
fun OnCreateContent(activity: MainActivity, sharedPreferences: SharedPreferences, hasAgreedToPrivacy: Boolean) {
    // Local copy of the consent flag, so agreeing recomposes this function into the main UI
    // without reading preferences again.
    var agreed by remember { mutableStateOf(hasAgreedToPrivacy) }
    // Keyed on Unit, so this runs once on first composition. It reads the parameter, not agreed,
    // so initializeApp is not run a second time after onAgree has already called it.
    LaunchedEffect(Unit) {
        if (hasAgreedToPrivacy) activity.initializeApp()
    }

    if (!agreed) {
        // Agreeing saves the flag before initializing, so a later launch skips this dialog.
        // Disagreeing finishes the activity and writes nothing.
        PrivacyDialog(
            context = activity,
            onAgree = {
                sharedPreferences.edit { putBoolean("privacy_agreed", true) }
                agreed = true
                activity.initializeApp()
            },
            onDisagree = { activity.finish() }
        )
        // Early return: nothing below is composed, and no WebView is created, until agreed turns
        // true.
        return
    }

    // Checked once before loading, so a later recomposition (e.g. the permission bar) keeps the page.
    val online = remember { activity.isOnline() }
    // statusBarsPadding keeps the page below the status bar. Children later in this box draw over
    // earlier ones, so the bar and the button overlay the WebView.
    Box(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        if (online) {
            OaWebView(activity)
        } else {
            Text("网络不可用，请检查网络连接后重试", modifier = Modifier.align(Alignment.Center))
        }
        // Shown while a permission request is being explained; the close path of either dialog
        // below lowers it.
        if (activity.showPermissionRationaleBar) {
            activity.PermissionRationaleBar(activity.permissionExplanation)
        }
        // Composed whether online or not, so settings stay reachable without a network.
        Button(
            onClick = { activity.openSettingActivity() },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
        ) { Text("设置") }
    }

    // Confirming requests again only the types the last answer denied, spread into the vararg.
    PermissionDialog(activity, activity.showRationaleDialog, "需要权限", activity.permissionExplanation, "重新授权") {
        activity.requestRequiredPermissions(*activity.deniedPermissionTypes)
    }
    // This dialog does not request again; it leaves the app for the system's settings page for the
    // app.
    PermissionDialog(activity, activity.showDirectToSettingsDialog, "权限被拒绝", "请前往系统设置开启所需权限", "去设置") {
        activity.openAppSettings()
    }
}

/** Shown while [shown] is set; both buttons clear it and lower the rationale bar before acting. */
@Composable
private fun PermissionDialog(
    activity: MainActivity, shown: MutableState<Boolean>, title: String, text: String, confirm: String, onConfirm: () -> Unit
) {
    // Skipping composition removes the dialog, so the caller's MutableState is the only switch.
    if (!shown.value) return
    fun close() {
        shown.value = false
        activity.showPermissionRationaleBar = false
    }
    // The empty onDismissRequest means back or a tap outside leaves the dialog up; only the two
    // buttons close it.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = {
                close()
                onConfirm()
            }) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = ::close) { Text("取消") } }
    )
}

/** The page calls the bridge as window.Android.sendUserInfo(...), .requirePushNotificationPermission(), .logout(). */
@Composable
private fun OaWebView(activity: MainActivity) {
    // The factory runs once when the view enters composition, so the page is loaded once and not
    // again on recomposition.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // JavaScript must be on for the page to reach the Android bridge; DOM storage lets
                // the web app keep local state.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // A plain WebViewClient keeps navigation inside this WebView instead of handing
                // links to another app.
                webViewClient = WebViewClient()
                webChromeClient = object : WebChromeClient() {
                    override fun onShowFileChooser(
                        webView: WebView,
                        filePathCallback: ValueCallback<Array<Uri>>,
                        fileChooserParams: FileChooserParams
                    ): Boolean {
                        // A chooser that is still waiting is answered with null first, so the
                        // WebView is not left with an unanswered callback when a new one replaces
                        // it.
                        activity.uploadMessage?.onReceiveValue(null)
                        activity.uploadMessage = filePathCallback
                        // Fresh temp URIs on each call, so a photo or video taken from this
                        // chooser goes to a new file that the result can return.
                        activity.tempImageUri = activity.createTempImageUri()
                        activity.tempVideoUri = activity.createTempVideoUri()
                        // Permissions are requested and the chooser is launched in the same
                        // callback, without waiting for the answer to the request.
                        activity.requestRequiredPermissions(PermissionType.STORAGE, PermissionType.CAMERA)
                        launchFileChooser(
                            activity, activity.fileChooserLauncher, fileChooserParams, activity.tempImageUri, activity.tempVideoUri
                        )
                        // Returning true tells WebView that the app will answer filePathCallback
                        // itself.
                        return true
                    }
                }
                // "Android" is the window property name the page calls the bridge through.
                addJavascriptInterface(AppJavaScriptInterface(activity, this), "Android")
                // The start address comes from a string resource.
                loadUrl(context.getString(R.string.oa_server_url))
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}

/**
 * Content only: white text in a padded column, drawn on whatever background the caller supplies.
 */
@Composable
fun PermissionRationaleBarContent(explanation: String) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text("权限使用说明", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Text(explanation, color = Color.White, fontSize = 14.sp)
    }
}

/*
 * Hosts the app's single Compose screen and connects it to a WebView's file uploads, runtime
 * permissions and system settings. The privacy-agreement flag is read from preferences once in
 * onCreate and passed into the Compose content. WebView file choices return through
 * fileChooserLauncher, which hands them to the pending uploadMessage callback and then clears it.
 * Permission requests go through requestRequiredPermissions and then permissionLauncher, which
 * updates the Compose state fields that drive the rationale bar and the dialogs.
 */
package com.obrirex.oa.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obrirex.oa.ui.theme.JavaAndroidApplicationTheme
import com.obrirex.oa.utils.PermissionType
import com.obrirex.oa.utils.PushInitializer
import com.obrirex.oa.utils.getRequiredPermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Pending WebView file-chooser callback; fileChooserLauncher invokes it exactly once with the
     * picked URIs, or null, and then sets it to null.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    private val uploadMessageLock = Any()
    /**
     * Camera capture targets used as the result when the returned intent carries no data. If a URI
     * is not consumed, onDestroy deletes it.
     */
    var tempImageUri: Uri? = null
    var tempVideoUri: Uri? = null

    val userManualRequiredPermissions = mutableStateOf(false) // 用户手动申请的权限（主动申请的权限还存在一些特殊情况，故不作区分）
    /**
     * When true, the next permission result shows no dialog and no rationale bar, and that result
     * resets the flag to false.
     */
    val forbiddenShowPermissionDialog = mutableStateOf(false) // 库用于隐藏用的变量

    val showRationaleDialog = mutableStateOf(false)
    val showDirectToSettingsDialog = mutableStateOf(false)

    var deniedPermissionTypes by mutableStateOf<Array<PermissionType>>(arrayOf())
        private set

    var showPermissionRationaleBar by mutableStateOf(false)
    var permissionExplanation by mutableStateOf("")
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Remote WebView inspection is turned on only when the installed app is marked debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

        val sharedPreferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val hasAgreedToPrivacy = sharedPreferences.getBoolean("privacy_agreed", false)

        initializeBasicFeatures()
        setContent {
            JavaAndroidApplicationTheme {
                OnCreateContent(
                    activity = this, sharedPreferences = sharedPreferences, hasAgreedToPrivacy = hasAgreedToPrivacy
                )
            }
        }
    }

    fun initializeBasicFeatures() {
    }

    /**
     * Push setup runs on the IO dispatcher in GlobalScope, so it is not cancelled when this
     * activity is destroyed.
     */
    fun initializeApp() {
        // 延迟初始化各种耗时组件
        GlobalScope.launch(Dispatchers.IO) {
            PushInitializer.initPush(this@MainActivity)
        }
    }

    /**
     * Result sources are checked in a fixed order: clipData (multiple picks), then data (single
     * pick), then the temporary image URI, then the temporary video URI. For example, a clipData
     * with 3 items yields an array of 3 URIs.
     */
    val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (uploadMessage == null) return@registerForActivityResult // 空值直接返回

            // Stays null on cancel or when no source matched, so the callback receives null rather
            // than an empty array.
            var results: Array<Uri>? = null
            if (result.resultCode == Activity.RESULT_OK) {
                // 选择多个文件的情况
                if (result.data?.clipData != null) {
                    results = Array(result.data!!.clipData!!.itemCount) { i ->
                        result.data!!.clipData!!.getItemAt(i).uri
                    }
                    // 选择单个文件的情况
                } else if (result.data?.data != null) results = arrayOf(result.data!!.data!!)
                // 如果选择图片时 使用本地生效的uri（相机选择图片）
                else if (tempImageUri != null) {
                    // Cleared after it is handed over so that onDestroy does not delete a file
                    // that was just returned to the page.
                    results = arrayOf(tempImageUri!!)
                    tempImageUri = null
                } else if (tempVideoUri != null) {
                    results = arrayOf(tempVideoUri!!)
                    tempVideoUri = null
                }
            }

            uploadMessage?.onReceiveValue(results)
            // Clearing the callback stops a later result from calling it a second time.
            uploadMessage = null
        }

    /**
     * Each denied permission name is mapped to a PermissionType, and names the code does not list
     * are dropped. The toSet step merges duplicates, so denying both READ_MEDIA_IMAGES and
     * READ_MEDIA_VIDEO yields a single STORAGE entry.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissionsMap ->
        // 处理权限请求结果
        val denied = permissionsMap.filter { !it.value }

        // 将权限名称映射到 PermissionType
        val deniedPermissionTypes = denied.keys.mapNotNull { permissionName ->
            when (permissionName) {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO -> PermissionType.STORAGE

                Manifest.permission.POST_NOTIFICATIONS -> PermissionType.PUSH
                Manifest.permission.CAMERA -> PermissionType.CAMERA
                else -> null
            }
        }.toSet().toTypedArray()

        // 更新状态变量
        this@MainActivity.deniedPermissionTypes = deniedPermissionTypes

        // An empty result map skips this block and falls through to the granted branch below.
        if (permissionsMap.isNotEmpty()) {
            if (permissionsMap.any { !it.value }) {
                // The rationale check is false after the user has chosen not to be asked again. In
                // that case the user can only grant the permission in Settings, so the Settings
                // dialog is chosen instead.
                val shouldShowRationale = permissionsMap.any { (permission, isGranted) ->
                    !isGranted && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                }
                if (shouldShowRationale) {
                    // Both dialog paths read the suppression flag before resetting it, so that
                    // flag affects only this one result.
                    showRationaleDialog.value = !forbiddenShowPermissionDialog.value
                    Log.i("示例办公 权限", "showRationaleDialog")
                    showPermissionRationaleBar = !forbiddenShowPermissionDialog.value
                    forbiddenShowPermissionDialog.value = false
                    return@registerForActivityResult
                } else {
                    showDirectToSettingsDialog.value = !forbiddenShowPermissionDialog.value
                    Log.i("示例办公 权限", "showDirectToSettingsDialog")
                    showPermissionRationaleBar = !forbiddenShowPermissionDialog.value
                    forbiddenShowPermissionDialog.value = false
                    return@registerForActivityResult
                }
            }
        }

        // Reached only when every requested permission was granted; the bar is then hidden.
        Toast.makeText(this, "权限已授予", Toast.LENGTH_SHORT).show()
        // 用户同意了当前全部请求的权限，关闭权限申请弹窗
        showPermissionRationaleBar = false
        forbiddenShowPermissionDialog.value = false
    }

    /**
     * Tries a vendor-specific permission screen first. If startActivity throws, it falls back to
     * this app's details page, and then to the general application settings list.
     */
    fun openAppSettings() {
        try {
            // 尝试打开华为手机管家的权限管理
            val intent = Intent("com.huawei.systemmanager.security.permission.PermissionSettings")
            startActivity(intent)
        } catch (e: Exception) {
            // 如果失败，回退到标准设置页面
            val intent =
                Intent("android.settings.APPLICATION_DETAILS_SETTINGS").apply {
                    // The "package" scheme URI selects this app's own details page.
                    data = Uri.fromParts("package", packageName, null)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            try {
                startActivity(intent)
            } catch (e2: Exception) {
                // 如果连标准设置页面都打不开了，就打开系统设置
                startActivity(Intent("android.settings.APPLICATION_SETTINGS"))
            }
        }
    }

    fun openSettingActivity() = startActivity(Intent(this@MainActivity, SettingActivity::class.java))

    /**
     * Only types that still miss at least one permission are requested and explained. If none
     * does, nothing is requested and the bar stays unchanged.
     */
    fun requestRequiredPermissions(vararg types: PermissionType) {
        // Keeps only the types that still lack at least one of their required permissions.
        val typesMissingPermissions = types.filter {
            getRequiredPermissions(this, it).any { perm ->
                ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED
            }
        }
        if (typesMissingPermissions.isEmpty()) return

        // Requests every permission of each kept type, including permissions within that type that
        // are already granted.
        val permissionsToRequest = getRequiredPermissions(this, *typesMissingPermissions.toTypedArray())

        // 两个变量只在手动请求权限时修改值
        permissionExplanation =
            typesMissingPermissions.joinToString("\n") { type ->
                when (type) {
                    PermissionType.STORAGE -> "文件权限：用于请假申请时的文件附件上传"
                    PermissionType.CAMERA  -> "相机权限：用于请假申请时的拍照、拍摄上传"
                    PermissionType.PUSH    -> "通知权限：用于接收审批流程提醒"
                }
            }
        showPermissionRationaleBar = true
        // Both flags are set before launch, so the bar is visible while the system prompt is
        // shown.
        userManualRequiredPermissions.value = true

        permissionLauncher.launch(permissionsToRequest)
    }

    @Composable
    fun PermissionRationaleBar(explanation: String) {
        // Fixed blue full-width card with 8dp padding; the explanation text is drawn by
        // PermissionRationaleBarContent.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(8.dp), shape = MaterialTheme.shapes.medium, color = Color(0xFF1989F9)
        ) { PermissionRationaleBarContent(explanation) }
    }

    /**
     * Temporary capture URIs that were never returned to the page are deleted through the content
     * resolver before the activity goes away.
     */
    override fun onDestroy() {
        tempImageUri?.let {
            contentResolver.delete(it, null, null)
        }
        tempVideoUri?.let {
            contentResolver.delete(it, null, null)
        }
        super.onDestroy()
    }
}

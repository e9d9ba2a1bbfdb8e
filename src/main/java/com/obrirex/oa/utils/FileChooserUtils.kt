/*
 * Builds the camera targets and the system picker for a WebView file input. The two Context
 * extensions create empty temp files in cache storage and expose them as content Uris through the
 * app's FileProvider, whose authority is the package name plus .FileProvider. launchFileChooser
 * turns the page's accept types into MIME settings on a GET_CONTENT intent. It adds photo and
 * video capture options only when camera permission is held, with the passed Uris as their output
 * targets. Everything is wrapped in one chooser and launched, so every route returns through the
 * same launcher callback.
 */
package com.obrirex.oa.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import java.io.File

/**
 * 生成用于拍照的临时 Uri。
 *
 * @receiver Context 当前上下文。
 * @return 用于存储拍到的照片的临时 Uri。
 */
fun Context.createTempImageUri(): Uri {
    // createTempFile inserts a random part after the prefix, so repeated calls give distinct
    // files; it throws IOException if the file cannot be created.
    val imageFile = File.createTempFile("tmp_img_", ".jpg", cacheDir)
    // getUriForFile throws IllegalArgumentException when the file's directory is not covered by
    // the provider's path configuration.
    return FileProvider.getUriForFile(
        this,
        "${packageName}.FileProvider",
        imageFile
    )
}

/**
 * 生成用于拍摄视频的临时 Uri。
 *
 * @receiver Context 当前上下文。
 * @return 用于存储拍摄视频的临时 Uri。
 */
fun Context.createTempVideoUri(): Uri {
    // Uses external cache first and falls back to internal cacheDir when externalCacheDir is null,
    // for example when shared storage is unavailable.
    val videoFile = File.createTempFile(
        "tmp_video_${System.currentTimeMillis()}",
        ".mp4",
        externalCacheDir ?: cacheDir
    )

    return FileProvider.getUriForFile(
        this,
        "${packageName}.FileProvider",
        videoFile
    )
}

/**
 * 启动文件选择器。
 *
 * 该函数会根据当前设备权限和用户选项，构建合适的 Intent，
 * 并调用传入的 fileChooserLauncher 去启动系统的文件或相机选择界面。
 *
 * @param context 当前的 Context。
 * @param fileChooserLauncher 用于处理文件选择/拍照回调的 ActivityResultLauncher。
 * @param fileChooserParams WebView 传递过来的文件选择参数。
 * @param tempImageUri 用于存放拍摄图片的临时 Uri（如果启用相机拍照功能）。
 * @param tempVideoUri 用于存放拍摄视频的临时 Uri（如果启用相机录像功能）。
 */
fun launchFileChooser(
    context: Context,
    fileChooserLauncher: ActivityResultLauncher<Intent>,
    fileChooserParams: WebChromeClient.FileChooserParams,
    tempImageUri: Uri?,
    tempVideoUri: Uri?
) {
    // 1. 解析 acceptTypes，将非空部分收集到 List
    val mimeTypes = fileChooserParams.acceptTypes
        ?.filter(String::isNotEmpty)
        ?.toList()
        ?.takeIf { it.isNotEmpty() }

    // 2. 判断是否允许多选
    val allowMultiple = fileChooserParams.mode ==
            WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

    // 3. 判断是否需要直接调用相机
    val isCaptureEnabled = fileChooserParams.isCaptureEnabled

    // 4. 构造基础的文件选择 Intent
    val storageIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
        // CATEGORY_OPENABLE limits results to items that can be opened as streams through
        // ContentResolver.
        addCategory(Intent.CATEGORY_OPENABLE)
        // 根据 mimeTypes 数量分别设置 type 和 EXTRA_MIME_TYPES
        if (mimeTypes.isNullOrEmpty()) {
            // mimeTypes is null when acceptTypes is null or every entry is empty; for example,
            // [""] filters to [] and takeIf turns it into null, so any type is offered.
            type = "*/*"
        } else if (mimeTypes.size == 1) {
            type = mimeTypes[0]
        } else {
            // With several types, for example [image/png, application/pdf], type becomes image/png
            // and the full list travels in EXTRA_MIME_TYPES.
            type = mimeTypes[0]
            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        }
        // False in every mode other than MODE_OPEN_MULTIPLE.
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        // The enum's toString gives its name, so this custom extra holds the string STORAGE; the
        // capture intents carry CAMERA in the same way.
        putExtra("required_permission", PermissionType.STORAGE.toString())
    }

    // 5. 如果权限允许，添加图像捕获和视频录制的 Intent
    val extraIntentList = mutableListOf<Intent>().apply {
        // Without camera permission the list stays empty and the chooser offers storage only; no
        // permission is requested here.
        if (context.hasRequiredPermissions(PermissionType.CAMERA)) {
            val hasImageType = mimeTypes?.any { it.startsWith("image/") } == true
            if (isCaptureEnabled || mimeTypes.isNullOrEmpty() || hasImageType) {
                add(Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri)
                    // The write grant lets the camera app write into the FileProvider Uri given as
                    // output.
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    putExtra("required_permission", PermissionType.CAMERA.toString())
                })
            }
            val hasVideoType = mimeTypes?.any { it.startsWith("video/") } == true
            if (isCaptureEnabled || mimeTypes.isNullOrEmpty() || hasVideoType) {
                add(Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, tempVideoUri)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    putExtra("required_permission", PermissionType.CAMERA.toString())
                })
            }
        }
    }

    // 6. 创建最终的 Chooser，传入 storageIntent，并在需要时加上 extraIntentList
    val chooserIntent = Intent.createChooser(storageIntent, fileChooserParams.title ?: "选择文件").apply {
        // EXTRA_INITIAL_INTENTS lists the capture intents in the chooser beside the GET_CONTENT
        // targets.
        if (extraIntentList.isNotEmpty()) {
            putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntentList.toTypedArray())
        }
    }

    // 7. 启动该 Intent（相机拍照、录像拍取、或者打开文件管理器，都会回到同一个回调）
    fileChooserLauncher.launch(chooserIntent)
}

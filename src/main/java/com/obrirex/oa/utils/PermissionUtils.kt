package com.obrirex.oa.utils

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * 判断当前 Context 是否满足 Android 13 (Tiramisu) 以上的媒体权限需求。
 *
 * @return 如果设备系统版本为 Android 13 或更高且应用的 targetSdkVersion 也大于等于 33，则返回 true；否则返回 false。
 */
fun Context.isAtLeastTiramisu(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
}

/**
 * 检查当前 Context 是否已拥有指定的一组运行时权限。
 *
 * @param types 需要检查的权限类型，可传入多个 PermissionType（例如 STORAGE、CAMERA、PUSH 等）。
 * @return 如果所有指定权限均已授予，则返回 true；否则返回 false。
 */
fun Context.hasRequiredPermissions(vararg types: PermissionType): Boolean {
    return getRequiredPermissions(this, *types).all { permission ->
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }
}

/**
 * 根据传入的权限类型列表，返回对应的权限字符串数组。
 *
 * 不同的系统版本和应用的 targetSdkVersion 会影响返回的具体权限字符串。
 *
 * @param context     当前 Context，用于获取系统版本和应用 targetSdkVersion。
 * @param types       需要获取的权限类型集合。
 * @return 对应该权限类型，返回一个包含权限字符串的数组（可能包含多个权限，如媒体权限）。
 */
fun getRequiredPermissions(context: Context, vararg types: PermissionType): Array<String> {
    return mutableSetOf<String>().apply {
        types.forEach { type ->
            when (type) {
                PermissionType.STORAGE -> {
                    if (context.isAtLeastTiramisu()) {
                        // Android 13 及以上，拆分为多个类型权限
                        add(READ_MEDIA_IMAGES)
                        add(READ_MEDIA_AUDIO)
                        add(READ_MEDIA_VIDEO)
                    } else {
                        // Android 12 及以下使用旧的 READ_EXTERNAL_STORAGE
                        add(READ_EXTERNAL_STORAGE)
                    }
                }
                PermissionType.CAMERA -> add(CAMERA)
                PermissionType.PUSH -> add(POST_NOTIFICATIONS)
            }
        }
    }.toTypedArray()
}

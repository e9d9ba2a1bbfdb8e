package com.obrirex.oa.utils

/**
 * 定义所需的权限类型。
 *
 * STORAGE：存储权限，用于读取或写入外部存储。
 * CAMERA：相机权限，用于访问设备的相机。
 * PUSH：推送权限，用于发送通知。
 */
enum class PermissionType {
    /** 存储权限：用于读取或写入外部存储。 */
    STORAGE,

    /** 相机权限：用于访问设备的相机。 */
    CAMERA,

    /** 推送权限：用于发送通知。 */
    PUSH,
}

/*
 * Shows a consent dialog that the user can leave only through the agree or disagree button. Each
 * button runs the callback the caller passes in. Two underlined, tappable titles each open
 * PrivacyActivity with their own title and page address. A fixed notice paragraph follows, then
 * the caller's optional extra text. The dialog does not hide itself, so the caller decides when it
 * stops being shown.
 */
package com.obrirex.oa.components

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.obrirex.oa.activity.PrivacyActivity

/**
 * Showing or hiding the dialog is up to the caller, usually by changing its own state inside
 * onAgree or onDisagree.
 */
@Composable
fun PrivacyDialog(
    context: Context,
    onAgree: () -> Unit,
    onDisagree: () -> Unit,
    extraContent: String = ""  // 用于外部补充内容
) {
    // The empty onDismissRequest means a back press or a tap outside the dialog does nothing, so
    // the user has to choose one of the two buttons.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(onClick = onAgree) {
                Text("同意")
            }
        },
        dismissButton = {
            TextButton(onClick = onDisagree) {
                Text("不同意")
            }
        },
        title = {
            Text("用户协议与隐私政策")
        },
        text = {
            // 用 Column 容纳文本和补充内容
            Column {
                // 顶部文本区域
                Text("在您使用示例科技OA相关功能前，请仔细并认真阅读示例科技OA")
                // The two link texts and the joining word sit on one row, with 4dp gaps on each
                // side of the joining word.
                Row {
                    // 用户协议链接
                    Text(
                        "《用户协议》",
                        modifier = Modifier.clickable {
                            openPrivacyPage(context, "示例科技OA用户协议", "https://oa.example/privacy/terms.html")
                        },
                        textDecoration = TextDecoration.Underline
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("和")
                    Spacer(modifier = Modifier.width(4.dp))
                    // 隐私政策链接
                    Text(
                        "《隐私政策》",
                        modifier = Modifier.clickable {
                            openPrivacyPage(context, "示例科技OA隐私政策", "https://oa.example/privacy/privacy.html")
                        },
                        textDecoration = TextDecoration.Underline
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "欢迎您使用示例科技OA!为了提供请假、用车申请、用章申请等高级服务，软件需要进行网络传输并获得必要的设备环境信息(如无线设备类型及型号、操作系统等)和权限（通知、相机、文件管理等）以使我们在法律及应用市场规则允许的情况下实现上述本软件完整功能使用。"
                )

                // 补充内容作为可选参数，如果外部传入补充内容就展示，否则不显示
                if (extraContent.isNotEmpty()) {
                    // The spacer sits inside the check, so no empty gap is left when extraContent
                    // is empty.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(extraContent)
                }
            }
        }
    )
}

// 封装跳转到PrivacyActivity的函数
private fun openPrivacyPage(context: Context, title: String, url: String) {
    // The title and address travel as string extras under the keys "extra_title" and "extra_url".
    val intent = Intent(context, PrivacyActivity::class.java)
    intent.putExtra("extra_title", title)
    intent.putExtra("extra_url", url)
    context.startActivity(intent)
}

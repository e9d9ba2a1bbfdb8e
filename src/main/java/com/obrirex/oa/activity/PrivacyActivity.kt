/*
 * Shows one policy page. The title and the address come from extras of the starting intent; the
 * title goes in a Material top bar, and the address is loaded in a WebView that fills the rest of
 * the screen.
 */
package com.obrirex.oa.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * 用户协议 / 隐私政策页：标题与网址由 "extra_title" 和 "extra_url" 传入
 */
class PrivacyActivity : ComponentActivity() {
    /**
     * TopAppBar is an experimental Material 3 API, so the opt-in is needed.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Absent extras become empty strings, so the screen still builds without them.
        val title = intent.getStringExtra("extra_title").orEmpty()
        val url = intent.getStringExtra("extra_url").orEmpty()
        setContent {
            // innerPadding keeps the WebView below the top bar.
            Scaffold(topBar = { TopAppBar(title = { Text(title) }) }) { innerPadding ->
                AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            // Links open inside this WebView; JavaScript stays at the WebView
                            // default.
                            webViewClient = WebViewClient()
                            loadUrl(url)
                        }
                    },
                    modifier = Modifier.fillMaxSize().padding(innerPadding)
                )
            }
        }
    }
}

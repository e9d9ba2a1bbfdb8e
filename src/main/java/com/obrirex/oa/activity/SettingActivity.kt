/*
 * Shows the settings screen: a top bar and a single list row that opens AboutActivity when tapped.
 */
package com.obrirex.oa.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.Modifier

/**
 * 设置页
 */
class SettingActivity : ComponentActivity() {
    /**
     * The opt-in is needed for the experimental TopAppBar.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Scaffold(topBar = { TopAppBar(title = { Text("设置") }) }) { innerPadding ->
                Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                    // The whole row is the tap target, through clickable on its modifier.
                    ListItem(
                        headlineContent = { Text("关于我们") },
                        modifier = Modifier.clickable {
                            // Inside the Column content a bare this is the ColumnScope, so the
                            // activity has to be named with a label.
                            startActivity(Intent(this@SettingActivity, AboutActivity::class.java))
                        }
                    )
                }
            }
        }
    }
}

/*
 * Shows the app's About screen with Jetpack Compose: a logo, the app name and the version at the
 * top, and a centred line linking to the user agreement and privacy policy at the bottom. onCreate
 * sets AboutScreen as the content. Tapping either underlined link calls openPrivacyPage, which
 * starts PrivacyActivity with a title and URL as intent extras.
 */
package com.obrirex.oa.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrirex.oa.R

/**
 * 关于我们页
 */
@Suppress("DEPRECATION")
class AboutActivity : ComponentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContent {
			AboutScreen()
		}
	}

	/**
	 * Sends the title and URL under the keys "extra_title" and "extra_url", so these strings must
	 * match the ones the receiving activity reads.
	 */
	private fun openPrivacyPage(context: Context, title: String, url: String) {
		val intent = Intent(context, PrivacyActivity::class.java).apply {
			putExtra("extra_title", title)
			putExtra("extra_url", url)
		}
		// The context passed in is this activity, so the launch needs no new-task flag.
		context.startActivity(intent)
	}

	/**
	 * Opt-in is needed because Material3 marks TopAppBar as experimental.
	 */
	@OptIn(ExperimentalMaterial3Api::class)
	@Composable
	fun AboutScreen() {
		// innerPadding from Scaffold is applied below, which keeps the content clear of the top
		// bar.
		Scaffold(
			topBar = {
				TopAppBar(title = { Text("关于我们") })
			},
			containerColor = MaterialTheme.colorScheme.surfaceVariant
		) { innerPadding ->
			Column(
				modifier = Modifier
					.fillMaxSize()
					.padding(innerPadding)
					.padding(horizontal = 24.dp, vertical = 16.dp),
				verticalArrangement = Arrangement.SpaceBetween
			) {
				// The parent uses SpaceBetween, so this header group sits at the top and the link
				// group sits at the bottom.
				Column(
					modifier = Modifier.fillMaxWidth(),
					horizontalAlignment = Alignment.CenterHorizontally,
				) {
					// 头部 Logo + 版本
					Spacer(Modifier.height(24.dp))
					Image(
						painter = painterResource(R.drawable.ic_logo_about),
						contentDescription = "App Logo",
						modifier = Modifier.size(88.dp)
					)
					Spacer(Modifier.height(16.dp))
					Text(
						text = "示例科技OA",
						textAlign = TextAlign.Center,
						fontSize = 14.sp
					)
					Spacer(Modifier.height(8.dp))
					// The version is a literal string, so it changes only when it is edited here.
					Text(
						text = "版本： 1.0.5",
						color = MaterialTheme.colorScheme.onSurfaceVariant,
						fontSize = 14.sp
					)
				}

				// 用户协议 + 隐私政策
				Column(
					modifier = Modifier.fillMaxWidth(),
					horizontalAlignment = Alignment.CenterHorizontally
				) {
					// Four Text pieces are centred together so they read as one sentence, and only
					// the two bracketed titles respond to taps.
					Row(
						modifier = Modifier.fillMaxWidth(),
						horizontalArrangement = Arrangement.Center,
						verticalAlignment = Alignment.Top
					) {
						Text(
							text = "示例科技OA",
							textAlign = TextAlign.Center,
						)
						Text(
							text = "《用户协议》",
							modifier = Modifier.clickable {
								// Inside the Row content `this` is RowScope, so the qualified
								// this@AboutActivity is needed to pass the activity as the
								// Context.
								openPrivacyPage(
									this@AboutActivity,
									"示例科技OA用户协议",
									"https://portal.example/privacy/terms.html"
								)
							},
							color = MaterialTheme.colorScheme.primary,
							textDecoration = TextDecoration.Underline
						)
						Text(
							text = "和",
							textAlign = TextAlign.Center
						)
						Text(
							text = "《隐私政策》",
							modifier = Modifier.clickable {
								// Same launch path as the user agreement link, with the privacy
								// policy title and URL.
								openPrivacyPage(
									this@AboutActivity,
									"示例科技OA隐私政策",
									"https://portal.example/privacy/privacy.html"
								)
							},
							color = MaterialTheme.colorScheme.primary,
							textDecoration = TextDecoration.Underline
						)
					}
					// Adds 12dp below the link row, on top of the column's 16dp vertical padding.
					Spacer(Modifier.height(12.dp))
				}
			}
		}
	}
}

package com.obrirex.oa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obrirex.oa.activity.MainActivity
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

val app: Context get() = ApplicationProvider.getApplicationContext()

fun prefs(name: String): SharedPreferences = app.getSharedPreferences(name, Context.MODE_PRIVATE)

/** Robolectric's default network is not validated, so isOnline() stays false until this. */
fun goOnline() {
    val manager = app.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/** Starts an activity and hands it out; compose checks must run outside onActivity. */
fun <A : Activity> start(intent: Intent): A {
    var activity: A? = null
    ActivityScenario.launch<A>(intent).onActivity { activity = it }
    return activity!!
}

/** Starts MainActivity as the launcher does, with the consent flag as a previous run left it. */
fun launchMain(agreed: Boolean): MainActivity {
    prefs("app_prefs").edit().putBoolean("privacy_agreed", agreed).commit()
    return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
}

fun Activity.webView(): WebView? = window.decorView.findWebView()

private fun View.findWebView(): WebView? =
    this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

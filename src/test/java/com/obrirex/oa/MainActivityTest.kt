/*
 * Drives MainActivity in Robolectric through its launcher intent. The tests cover the consent
 * dialog, the WebView setup, the offline screen, the settings button, the permission dialogs and
 * the file chooser. Activities are started by helpers, and the empty compose rule finds their
 * content. Permission answers and chooser results are fed back through the shadow activity's
 * result queue, as the system would deliver them. Tests that need the page call goOnline first,
 * because the WebView is created only when a validated network is reported.
 */
package com.obrirex.oa

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obrirex.oa.activity.MainActivity
import com.obrirex.oa.activity.PrivacyActivity
import com.obrirex.oa.activity.SettingActivity
import com.obrirex.oa.utils.AppJavaScriptInterface
import com.obrirex.oa.utils.PermissionType
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * createEmptyComposeRule starts no activity; each test launches its own, and the rule finds
     * whatever is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** A state change left unapplied at a test's end would stall Compose in every later test of the sandbox. */
    @After fun settle() = compose.waitForIdle()

    /**
     * The token can appear after launch returns, so this polls up to 100 times at 50 ms intervals,
     * about five seconds, and returns null on timeout.
     */
    private fun waitForToken(): String? {
        repeat(100) {
            prefs("push_prefs").getString("device_token", null)?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test fun firstLaunchAgreeShowsTheWebAppAndStartsPush() {
        goOnline()
        val activity = launchMain(agreed = false)
        // Tapping agree runs onAgree. waitForIdle lets the recomposition that creates the WebView
        // finish before the checks run.
        compose.onNodeWithText("同意").performClick()
        compose.waitForIdle()

        assertTrue(prefs("app_prefs").getBoolean("privacy_agreed", false))
        val webView = activity.webView()!!
        assertEquals(activity.getString(R.string.oa_server_url), shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // False means the default client lets this WebView load the link itself.
        assertFalse(webView.webViewClient.shouldOverrideUrlLoading(webView, "https://oa.example/approval"))
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is AppJavaScriptInterface)
        // A saved token shows that push setup ran after consent.
        assertNotNull(waitForToken())
    }

    @Test fun disagreeFinishes() {
        // No goOnline is needed, because disagreeing happens before the network matters.
        val activity = launchMain(agreed = false)
        compose.onNodeWithText("不同意").performClick()
        assertTrue(activity.isFinishing)
        assertFalse(prefs("app_prefs").getBoolean("privacy_agreed", false))
    }

    /**
     * Only the privacy link is checked; its intent carries the page title and address as extras
     * for PrivacyActivity.
     */
    @Test fun consentLinksOpenThePolicyPages() {
        val activity = launchMain(agreed = false)
        compose.onNodeWithText("《隐私政策》").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, intent.component?.className)
        assertEquals("示例科技OA隐私政策", intent.getStringExtra("extra_title"))
        assertEquals("https://oa.example/privacy/privacy.html", intent.getStringExtra("extra_url"))
    }

    @Test fun laterLaunchSkipsConsentAndStartsPush() {
        goOnline()
        val activity = launchMain(agreed = true)
        // The consent dialog's title must be absent when the saved flag is true.
        compose.onNodeWithText("用户协议与隐私政策").assertDoesNotExist()
        assertNotNull(activity.webView())
        assertNotNull(waitForToken())
    }

    /**
     * RecordingWebView stores the last value passed to setWebContentsDebuggingEnabled. Expecting
     * false rather than null also proves that the setter was called.
     */
    @Config(shadows = [RecordingWebView::class])
    @Test fun releaseBuildKeepsWebContentsDebuggingOff() {
        launchMain(agreed = true)
        assertEquals(false, RecordingWebView.debuggingEnabled)
    }

    @Test fun offlineTellsTheUser() {
        // Without goOnline the default network is not validated, so the offline text shows and no
        // WebView exists.
        val activity = launchMain(agreed = true)
        compose.onNodeWithText("网络不可用，请检查网络连接后重试").assertIsDisplayed()
        assertNull(activity.webView())
    }

    @Test fun settingsControlOpensSettings() {
        val activity = launchMain(agreed = true)
        // This runs offline, which shows that the button does not depend on the page.
        compose.onNodeWithText("设置").performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    /** Answers the system's permission request as the system does, through the activity result. */
    private fun answer(activity: MainActivity, granted: Boolean) {
        // The permission request shows up as an intent started for a result, listing the requested
        // names.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Every requested name gets the same answer, so a mixed answer cannot be expressed here.
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(
            request, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
        )
        compose.waitForIdle()
    }

    /**
     * One activity walks the whole cycle: a denial that can be explained, a retry, a denial for
     * good, then a grant.
     */
    @Test fun permissionResultsRaiseTheRightDialog() {
        val activity = launchMain(agreed = true)
        activity.requestRequiredPermissions(PermissionType.PUSH)
        // Requesting raises the bar with the notification explanation before any answer arrives.
        compose.onNodeWithText("通知权限：用于接收审批流程提醒").assertIsDisplayed()

        // Denied but may be explained: the rationale dialog; cancel clears it and the bar.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true)
        answer(activity, granted = false)
        // Only the denied types are kept; the retry button passes them back.
        assertArrayEquals(arrayOf(PermissionType.PUSH), activity.deniedPermissionTypes)
        assertTrue(activity.showRationaleDialog.value && activity.showPermissionRationaleBar)
        compose.onNodeWithText("取消").performClick()
        assertFalse(activity.showRationaleDialog.value || activity.showPermissionRationaleBar)

        // Asking again from the dialog raises the bar with a new request.
        activity.requestRequiredPermissions(PermissionType.PUSH)
        answer(activity, granted = false)
        // The retry button hides the dialog, and the new request raises the bar again.
        compose.onNodeWithText("重新授权").performClick()
        assertFalse(activity.showRationaleDialog.value)
        assertTrue(activity.showPermissionRationaleBar)

        // Denied for good: the settings dialog leads to the system settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, false)
        answer(activity, granted = false)
        assertTrue(activity.showDirectToSettingsDialog.value)
        compose.onNodeWithText("去设置").performClick()
        assertFalse(activity.showDirectToSettingsDialog.value || activity.showPermissionRationaleBar)
        // Going to settings starts an activity outside the app's dialogs.
        assertNotNull(shadowOf(activity).nextStartedActivity)

        activity.requestRequiredPermissions(PermissionType.PUSH)
        // A grant lowers the bar and confirms with a toast.
        answer(activity, granted = true)
        assertFalse(activity.showPermissionRationaleBar)
        assertEquals("权限已授予", ShadowToast.getTextOfLatestToast())
    }

    /** FileProvider keeps its roots in a static cache, but each Robolectric test has its own data dir. */
    @Before fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Drains the result queue past the permission requests until it reaches the chooser. The
     * sequence ends at null, so first() throws if no chooser was started.
     */
    private fun startedChooser(activity: MainActivity) =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_CHOOSER }

    /**
     * Minimal params for a multi-select image chooser; createIntent returns a bare Intent.
     */
    private fun imageParams() = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    @Test fun fileChooserAsksForPermissionsAndOffersTheCameraOnlyWhenGranted() {
        goOnline()
        val activity = launchMain(agreed = true)
        val webView = activity.webView()!!
        val chrome = shadowOf(webView).webChromeClient
        val first = mutableListOf<Array<Uri>?>()
        // first records what the page would receive from this first chooser.
        chrome.onShowFileChooser(webView, ValueCallback { first.add(it) }, imageParams())

        // The expected set is what STORAGE and CAMERA are requested as on this SDK.
        assertEquals(
            setOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO, CAMERA),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
        )
        val chooser = startedChooser(activity).intent
        // The camera is not granted yet, so no capture intent is offered.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))

        // Granting the camera directly changes what the next chooser offers.
        shadowOf(app as android.app.Application).grantPermissions(CAMERA)
        chrome.onShowFileChooser(webView, ValueCallback { }, imageParams())
        assertEquals(listOf<Array<Uri>?>(null), first) // the pending callback is answered first
        val capture = startedChooser(activity).intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
        // With image-only accept types, only image capture is offered, and it writes to the
        // activity's temp image URI.
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE), capture.map { it.action })
        assertEquals(activity.tempImageUri, capture[0].getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
    }

    @Test fun chooserResultGoesBackToThePage() {
        goOnline()
        val activity = launchMain(agreed = true)
        val webView = activity.webView()!!
        // Starts a chooser, feeds it a result and returns what the callback got. The empty-array
        // start value tells no answer apart from a null answer.
        fun pick(resultCode: Int, data: Intent?): Array<Uri>? {
            var received: Array<Uri>? = arrayOf()
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { received = it }, imageParams())
            shadowOf(activity).receiveResult(startedChooser(activity).intent, resultCode, data)
            return received
        }
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")

        // Multiple picks come back through clipData, one URI per item.
        val several = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        assertEquals(listOf(a, b), pick(Activity.RESULT_OK, several)?.toList())
        assertEquals(listOf(a), pick(Activity.RESULT_OK, Intent().setData(a))?.toList())
        // RESULT_OK with no data means the camera wrote to the temp image. Its FileProvider URI is
        // returned, and the field is then cleared on the activity.
        val captured = pick(Activity.RESULT_OK, null)!!.single()
        assertTrue(captured.authority == "com.obrirex.oa.FileProvider" && captured.path!!.contains("tmp_img_"))
        assertNull(activity.tempImageUri)
        // Cancelling answers null and clears the pending callback.
        assertNull(pick(Activity.RESULT_CANCELED, null))
        assertNull(activity.uploadMessage)
    }
}

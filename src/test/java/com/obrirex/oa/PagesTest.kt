/*
 * Checks navigation between the secondary pages. Settings opens the about page, the about page's
 * links start PrivacyActivity with the right extras, and PrivacyActivity shows the title and loads
 * the address it was given. Each page is started directly with its own intent.
 */
package com.obrirex.oa

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obrirex.oa.activity.AboutActivity
import com.obrirex.oa.activity.PrivacyActivity
import com.obrirex.oa.activity.SettingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PagesTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** A state change left unapplied at a test's end would stall Compose in every later test of the sandbox. */
    @After fun settle() = compose.waitForIdle()

    @Test fun settingsLeadToAbout() {
        // start returns the activity, so its shadow can read the next started intent.
        val settings = start<SettingActivity>(Intent(app, SettingActivity::class.java))
        compose.onNodeWithText("关于我们").performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
    }

    @Test fun aboutLinksOpenThePolicyPages() {
        val about = start<AboutActivity>(Intent(app, AboutActivity::class.java))
        compose.onNodeWithContentDescription("App Logo").assertIsDisplayed()
        compose.onNodeWithText("《隐私政策》").performClick()
        // Only the address extra is checked for the privacy link.
        assertEquals("https://portal.example/privacy/privacy.html", shadowOf(about).nextStartedActivity.getStringExtra("extra_url"))
        compose.onNodeWithText("《用户协议》").performClick()
        val intent = shadowOf(about).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, intent.component?.className)

        // The intent built by the about page is launched as it is, which tests both ends of the
        // extras.
        val page = start<PrivacyActivity>(intent)
        compose.onNodeWithText("示例科技OA用户协议").assertIsDisplayed()
        // The top bar shows the extra's title, and the WebView loads the extra's address.
        assertEquals("https://portal.example/privacy/terms.html", shadowOf(page.webView()).lastLoadedUrl)
    }
}

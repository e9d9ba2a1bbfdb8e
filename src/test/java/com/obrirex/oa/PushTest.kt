/*
 * Runs a local HTTP server on the host and port of the configured OA address and records each
 * device-token POST body in a queue. The tests check what the launch, the page bridge,
 * PushInitializer and DeviceTokenUpdater send. They cover the first report, login with the user id
 * and logout. They also check that blank or broken user info and a missing token send nothing, and
 * that a failure is logged when the server is down.
 */
package com.obrirex.oa

import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obrirex.oa.utils.AppJavaScriptInterface
import com.obrirex.oa.utils.DeviceTokenUpdater
import com.obrirex.oa.utils.PushInitializer
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

/** Receives the device-token POSTs where the setting points; README's test command points it at 127.0.0.1. */
@RunWith(AndroidJUnit4::class)
class PushTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val posts = LinkedBlockingQueue<JSONObject>()
    private lateinit var server: HttpServer

    @Before fun receive() {
        val address = URI(app.getString(R.string.oa_server_url))
        // Fails at once if the configured address is not loopback, instead of posting somewhere
        // else.
        assertEquals("127.0.0.1", address.host)
        server = HttpServer.create(InetSocketAddress(address.host, address.port), 0)
        server.createContext("/api/device-token") { exchange ->
            posts.add(JSONObject(String(exchange.requestBody.readBytes())))
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    @After fun stop() {
        server.stop(0)
        compose.waitForIdle()
    }

    /**
     * Waits up to ten seconds; the !! fails the test if nothing arrived.
     */
    private fun nextPost() = posts.poll(10, SECONDS)!!

    @Test fun pageLoginAndLogoutReachTheServer() {
        goOnline()
        val activity = launchMain(agreed = true)
        compose.waitForIdle()
        // The launch reports the token before any login.
        val token = nextPost().getString("deviceToken")
        val bridge = shadowOf(activity.webView()).getJavascriptInterface("Android") as AppJavaScriptInterface

        // The page passes user info as a JSON string. The id is saved and reported with the same
        // token.
        bridge.sendUserInfo("""{"id": 7}""")
        assertEquals(7, prefs("user_prefs").getInt("user_id", 0))
        val login = nextPost()
        assertEquals(7, login.getInt("userId"))
        assertEquals(token, login.getString("deviceToken"))
        assertFalse(login.getBoolean("logout"))

        bridge.logout()
        assertTrue(nextPost().getBoolean("logout"))
    }

    @Test fun blankOrBrokenUserInfoSendsNothing() {
        PushInitializer.initPush(app)
        nextPost()
        // A bridge built on the app context and a bare WebView is enough for sendUserInfo.
        val bridge = AppJavaScriptInterface(app, WebView(app))
        bridge.sendUserInfo("  ")
        bridge.sendUserInfo("{id: ")
        // A second of silence counts as no request, and the id stays unsaved.
        assertNull(posts.poll(1, SECONDS))
        assertFalse(prefs("user_prefs").contains("user_id"))
    }

    @Test fun tokenIsMadeOnceAndNothingIsSentWithoutIt() {
        // No token is stored yet, so nothing is sent.
        DeviceTokenUpdater.updateDeviceToken(app)
        assertNull(posts.poll(1, SECONDS))
        PushInitializer.initPush(app)
        PushInitializer.initPush(app)
        // Both calls post the same token, because the second call keeps the first one.
        assertEquals(nextPost().getString("deviceToken"), nextPost().getString("deviceToken"))
    }

    @Test fun failedRequestIsLoggedNotThrown() {
        // With the server gone the connection fails, and the error is only logged with its
        // throwable.
        server.stop(0)
        PushInitializer.initPush(app)
        assertTrue(ShadowLog.getLogsForTag("示例公司OA 推送").any { it.throwable != null })
    }
}

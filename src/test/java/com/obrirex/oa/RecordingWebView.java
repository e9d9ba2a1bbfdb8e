package com.obrirex.oa;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps what the app sets, which Robolectric's own WebView shadow drops. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static Boolean debuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggingEnabled = enabled;
    }
}

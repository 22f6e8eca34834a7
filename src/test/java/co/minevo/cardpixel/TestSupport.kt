/*
 * Shared helpers for the Robolectric tests: finding the bridge, waiting for the background storage
 * of alerts, and building requests to hand to the activity's WebViewClient.
 */
package co.minevo.cardpixel

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The object that the activity registered for the page as window.CardPixelAndroid. */
fun Activity.bridge(): CardPixelJsBridge =
    shadowOf(webView()).getJavascriptInterface("CardPixelAndroid") as CardPixelJsBridge

/**
 * Waits until WebhookDispatcher's background thread has counted [count] stored alerts, then runs
 * what it posted to the main thread. Its single thread keeps order, so a last stored alert also
 * shows that the calls before it have been handled.
 */
fun awaitCaught(count: Int): JSONArray {
    val app = RuntimeEnvironment.getApplication()
    // Polls every 10 ms for up to five seconds; on timeout it returns whatever is queued, so the
    // caller's own assertions report the shortfall.
    val deadline = System.nanoTime() + 5_000_000_000L
    while (WebhookConfigStore.getCaughtCount(app) < count && System.nanoTime() < deadline) {
        Thread.sleep(10)
    }
    // A short pause gives the background thread time to post its main-thread work before the
    // looper is idled.
    Thread.sleep(50)
    shadowOf(Looper.getMainLooper()).idle()
    return WebhookConfigStore.getPendingQueue(app)
}

/**
 * Always a GET with a user gesture and no redirect; only the URL and the main-frame flag vary.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

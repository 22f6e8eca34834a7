/*
 * Drives MainActivity's WebView shell under Robolectric: the splash, progress bar, error overlay
 * and retry, pull-to-refresh, link routing, downloads, file chooser, back handling, system-bar
 * colours and the Drive token event. Tests reach the activity's clients through the WebView shadow
 * and call their callbacks directly in place of real page loads. Views are found by walking the
 * hierarchy with views() rather than by id. Timed behaviour runs on the paused main looper, which
 * idleFor advances; the exit-confirmation window is the exception and is waited out on the real
 * clock. STATUS_EVENT is the exact script the activity evaluates when the Android-side status
 * changes, and the bridge tests share it.
 */
package co.minevo.cardpixel

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use fetches the shadow of the main looper currently in use.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val controller = launchApp()
    private val activity: Activity = controller.get()
    private val webView = activity.webView()
    private val web = shadowOf(webView)

    /**
     * The error overlay is a LinearLayout whose parent is the WebView's grandparent, the layer
     * above the SwipeRefreshLayout; first picks it, while splashOverlay takes the last such layer.
     */
    private fun errorOverlay() = activity.views().filterIsInstance<LinearLayout>()
        .first { it.parent === webView.parent.parent }

    /**
     * The determinate bar is the page progress bar; any indeterminate one is skipped.
     */
    private fun progressBar() = activity.views().filterIsInstance<ProgressBar>().first { !it.isIndeterminate }

    /**
     * Reports a main-frame load failure, with code -2 and the given description, to the activity's
     * WebViewClient.
     */
    private fun fail(description: String) = web.webViewClient.onReceivedError(
        webView,
        request("https://app-host.example/"),
        object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = description
        },
    )

    /**
     * Ends the splash with a finished page, then lets one second of main-looper time pass so the
     * delayed hide has run.
     */
    private fun finishSplash() {
        web.webViewClient.onPageFinished(webView, "https://app-host.example/")
        looper.idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun startsFromLauncherWithSplashStartUrlAndBridge() {
        // The start URL has no trailing slash; later tests use the same host with a path.
        assertEquals("https://app-host.example", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("CardPixelAndroid") is CardPixelJsBridge)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // The stock user agent is kept, and the app token is appended after a space.
        assertTrue(webView.settings.userAgentString.endsWith(" CardPixelAndroid/1.1.4"))
        assertEquals(View.VISIBLE, activity.splashOverlay().visibility)
        assertEquals(activity.getString(R.string.app_name), activity.splashTitle())
    }

    @Test
    fun splashGoesOnPageFinishedOnProgressOrAfterFiveSeconds() {
        finishSplash()
        assertEquals(View.GONE, activity.splashOverlay().visibility)

        // Progress 84 leaves the splash up and 85 removes it, so the threshold is 85, inclusive.
        val byProgress = launchApp().get()
        val chrome = shadowOf(byProgress.webView()).webChromeClient
        chrome.onProgressChanged(byProgress.webView(), 84)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, byProgress.splashOverlay().visibility)
        chrome.onProgressChanged(byProgress.webView(), 85)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, byProgress.splashOverlay().visibility)

        // With no page events, 4.9 seconds leaves the splash up, and one more second, 5.9 seconds
        // in all, removes it, which fits a five-second timeout.
        val byTimeout = launchApp().get()
        looper.idleFor(Duration.ofMillis(4_900))
        assertEquals(View.VISIBLE, byTimeout.splashOverlay().visibility)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, byTimeout.splashOverlay().visibility)
    }

    @Test
    fun progressErrorRetryAndPullToRefresh() {
        val chrome = web.webChromeClient
        finishSplash()
        // Progress below 100 shows the bar at that value; 100 hides it.
        chrome.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, progressBar().visibility)
        assertEquals(40, progressBar().progress)
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar().visibility)

        // Sets the URL that retry is expected to load again.
        webView.loadUrl("https://app-host.example/cards")
        // A failed sub-resource, not the main frame, leaves the error overlay hidden; the error
        // argument may be null here.
        web.webViewClient.onReceivedError(webView, request("https://cdn.example/a.js", mainFrame = false), null)
        assertEquals(View.GONE, errorOverlay().visibility)
        fail("net::ERR_NAME_NOT_RESOLVED")
        assertEquals(View.VISIBLE, errorOverlay().visibility)
        // The detail text is the overlay's third child.
        val detail = errorOverlay().getChildAt(2) as TextView
        assertEquals("연결에 실패했습니다 (net::ERR_NAME_NOT_RESOLVED)", detail.text.toString())
        // A blank description falls back to the generic network hint inside the same message.
        fail(" ")
        assertEquals("연결에 실패했습니다 (네트워크 상태를 확인해 주세요.)", detail.text.toString())

        // Clearing the shadow's last URL means the next assertion can only pass if retry loads the
        // cards URL anew.
        ReflectionHelpers.setField(web, "lastUrl", null)
        activity.views().filterIsInstance<Button>().single { it.text == "다시 시도" }.performClick()
        assertEquals(View.GONE, errorOverlay().visibility)
        assertEquals("https://app-host.example/cards", web.lastLoadedUrl)

        val swipe = webView.parent as SwipeRefreshLayout
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it
        // directly acts as a pull, which should reload the WebView exactly once.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun linksStayInsideOnlyForAppHostsAndDownloadsOpenOutside() {
        val client = web.webViewClient
        // The app host, its www subdomain, the auth backend and local development hosts stay in
        // the WebView, so the client returns false and starts no intent.
        for (url in listOf(
            "https://app-host.example/cards", "https://www.app-host.example/", "https://abc.supabase.co/auth",
            "http://127.0.0.1:5173/", "http://localhost/",
        )) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        // Foreign hosts, a host that merely ends in the same letters as the app host, and an .APK
        // link on the app host (its extension is matched in upper case too) all leave through
        // ACTION_VIEW with the unchanged URL.
        for (url in listOf(
            "https://bank.example/pay", "https://notapp-host.example/", "https://app-host.example/app-release.APK",
        )) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }

        // A download opens its URL outside the app.
        web.downloadListener.onDownloadStart("https://app-host.example/statement.pdf", "", "", "application/pdf", 0)
        assertEquals("https://app-host.example/statement.pdf", shadowOf(activity).nextStartedActivity.dataString)
        // checkActivities(true) makes starting an activity that has no handler throw, so the
        // second download takes the failure path and shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        web.downloadListener.onDownloadStart("https://app-host.example/statement.pdf", "", "", "application/pdf", 0)
        assertEquals("브라우저에서 다운로드 링크를 열어 주세요.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Opens the page's file chooser with the given mode and accept types. It returns the intent
     * the activity started for a result, plus a getter for what the page's callback later
     * received.
     */
    private fun chooseFiles(mode: Int, vararg accept: String): Pair<Intent, () -> Array<Uri>?> {
        var received: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // The client must return true, taking ownership of the callback.
        assertTrue(web.webChromeClient.onShowFileChooser(webView, { received = it }, params))
        return shadowOf(activity).nextStartedActivityForResult.intent to { received }
    }

    @Test
    fun fileChooserHandsPickedFilesOrNullToThePage() {
        val (several, severalResult) = chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", "application/pdf")
        val getContent = several.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, several.action)
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.action)
        assertTrue(getContent.hasCategory(Intent.CATEGORY_OPENABLE))
        assertEquals("*/*", getContent.type)
        assertEquals(listOf("image/*", "application/pdf"), getContent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        assertTrue(getContent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Multiple picks come back as ClipData items, and each becomes one Uri, in order.
        val picked = Intent().apply {
            clipData = ClipData.newRawUri("", Uri.parse("content://docs/1")).apply { addItem(ClipData.Item(Uri.parse("content://docs/2"))) }
        }
        shadowOf(activity).receiveResult(several, Activity.RESULT_OK, picked)
        assertEquals(listOf("content://docs/1", "content://docs/2"), severalResult()!!.map { it.toString() })

        // A single accept type becomes the intent's type, and single mode sets ALLOW_MULTIPLE to
        // false.
        val (one, oneResult) = chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN, "image/png")
        val single = one.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", single.type)
        assertFalse(single.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        // A single pick arrives as the result's data URI.
        shadowOf(activity).receiveResult(one, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/3")))
        assertEquals(listOf("content://docs/3"), oneResult()!!.map { it.toString() })

        // A cancelled pick still answers the page's callback, with null.
        val (cancelled, cancelledResult) = chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN, "")
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        assertNull(cancelledResult())
    }

    /**
     * Presses back and, when pageAnswer is given, answers the page's back-handler query with that
     * JSON value, as evaluateJavascript would return it; null means no query is answered.
     */
    private fun pressBack(pageAnswer: String?) {
        (activity as MainActivity).onBackPressedDispatcher.onBackPressed()
        if (pageAnswer != null) {
            assertTrue(web.lastEvaluatedJavascript.contains("__cardPixelHandleBack"))
            web.lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
        }
    }

    @Test
    fun backAsksThePageThenHistoryThenConfirmsExit() {
        // A "handled" answer from the page stops native back handling, even when there is history.
        pressBack("\"handled\"")
        web.pushEntryToHistory("https://app-host.example")
        web.pushEntryToHistory("https://app-host.example/cards")
        pressBack("\"handled\"")
        assertEquals(0, web.goBackInvocations)
        assertEquals(0, ShadowToast.shownToastCount())
        // A "pass" answer with history lets the WebView go back one entry.
        pressBack("\"pass\"")
        assertEquals(1, web.goBackInvocations)
        // This pass does not go back again; it shows the exit toast and keeps the activity
        // running.
        pressBack("\"pass\"")
        assertEquals(1, web.goBackInvocations)
        assertEquals("뒤로가기를 한 번 더 누르면 앱이 종료됩니다", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        Thread.sleep(2_100) // the exit window runs on the wall clock
        // Past the window, a press only warns again; a null page answer counts as not handled, and
        // a second press inside the window finishes the activity.
        pressBack("null")
        assertFalse(activity.isFinishing)
        pressBack("null")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWithErrorOverlayGoesStraightToExitCheck() {
        fail("net::ERR_CONNECTION_REFUSED")
        val before = web.lastEvaluatedJavascript
        pressBack(null)
        assertEquals(before, web.lastEvaluatedJavascript)
        assertEquals(1, ShadowToast.shownToastCount())
        pressBack(null)
        assertTrue(activity.isFinishing)
    }

    /**
     * Both bars get the same colour, and light-appearance icons are on only for the light
     * background.
     */
    private fun assertBars(dark: Boolean, target: Activity = activity) {
        val color = Color.parseColor(if (dark) "#131417" else "#ECEAE4")
        assertEquals(color, target.window.statusBarColor)
        assertEquals(color, target.window.navigationBarColor)
        val controller = WindowCompat.getInsetsController(target.window, target.window.decorView)
        assertEquals(!dark, controller.isAppearanceLightStatusBars)
        assertEquals(!dark, controller.isAppearanceLightNavigationBars)
    }

    @Test
    fun systemBarsFollowNightModeAndThemeModeAndRefreshSwitches() {
        assertBars(dark = false)
        // Adds the night qualifier, so the activity launched next starts with dark bars.
        RuntimeEnvironment.setQualifiers("+night")
        val night = launchApp().get()
        assertBars(dark = true, target = night)
        // An explicit light or dark theme mode from the page is applied to the bars at once,
        // overriding the night qualifier.
        night.bridge().setThemeMode("light")
        assertBars(dark = false, target = night)
        night.bridge().setThemeMode("dark")
        assertBars(dark = true, target = night)
        night.bridge().setThemeMode("system")
        assertBars(dark = false, target = night)

        val swipe = webView.parent as SwipeRefreshLayout
        activity.bridge().setPullToRefreshEnabled(false)
        assertFalse(swipe.isEnabled)
        activity.bridge().setPullToRefreshEnabled(true)
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun resumeTellsThePageTheStatusChanged() {
        // Launch already dispatched the status event; the dummy script then lets the check after
        // pause and resume prove that a new event was sent.
        assertEquals(STATUS_EVENT, web.lastEvaluatedJavascript)
        webView.evaluateJavascript("1", null)
        controller.pause().resume()
        assertEquals(STATUS_EVENT, web.lastEvaluatedJavascript)
    }

    /**
     * Runs posted main-thread work, then cuts the JSON detail out of the last dispatched
     * drive-token event script.
     */
    private fun driveTokenEvent(): JSONObject {
        looper.idle()
        val script = web.lastEvaluatedJavascript
        assertTrue(script.startsWith("window.dispatchEvent(new CustomEvent('cardpixel:drive-token', {detail: "))
        return JSONObject(script.substringAfter("{detail: ").substringBeforeLast("}));"))
    }

    @Test
    fun driveTokenReachesThePageOnlyWithTheDriveScope() {
        // The drive.appdata scope in the request yields a token event with expiresIn of 3600
        // seconds.
        activity.bridge().requestDriveAccessToken("openid https://www.googleapis.com/auth/drive.appdata")
        val granted = driveTokenEvent()
        assertTrue(granted.getString("accessToken").isNotEmpty())
        assertEquals(3600, granted.getInt("expiresIn"))

        // Without that scope among those granted, the page gets an error message instead of a
        // token.
        activity.bridge().requestDriveAccessToken("openid email")
        assertEquals("구글 드라이브 권한을 허용해야 저장할 수 있어요.", driveTokenEvent().getString("error"))
    }

    companion object {
        /**
         * Compared as exact text, so any change to the activity's event script must be made here
         * too.
         */
        const val STATUS_EVENT = "window.dispatchEvent(new CustomEvent('cardpixel:android-status-changed'));"
    }
}

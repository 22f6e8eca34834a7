/*
 * Checks the object the activity exposes to the page as CardPixelAndroid by calling its methods
 * directly. Results are read back through its status JSON, the pending-payment queue in
 * WebhookConfigStore and the WebView shadow's last evaluated script. Each test gets a freshly
 * launched activity from launchApp in the field initialisers. Alerts made by sendTestCatch are
 * stored off the main thread, so tests call awaitCaught before reading the queue or counts.
 * Several tests first evaluate a dummy script "1", so a later status-event assertion proves that a
 * new event was dispatched rather than one left over from launch.
 */
package co.minevo.cardpixel

import android.content.ComponentName
import android.os.PowerManager
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardPixelJsBridgeTest {
    /**
     * JUnit makes a new class instance for each test, so every test starts from its own newly
     * launched activity and bridge.
     */
    private val activity = launchApp().get()
    private val bridge = activity.bridge()
    /**
     * Shadow of the activity's WebView; its lastEvaluatedJavascript shows the last script that the
     * bridge or activity ran in the page.
     */
    private val web = shadowOf(activity.webView())

    /**
     * Parses a fresh status snapshot on each call, so a read after a change sees the new values.
     */
    private fun status() = JSONObject(bridge.getStatusJson())

    /**
     * Writes the secure setting that lists the enabled notification listeners as flattened
     * component names; an empty string means none is enabled.
     */
    private fun grantListenerAccess(listeners: String) =
        Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners", listeners)

    @Test
    fun tellsThePageItIsTheNativeApp() {
        assertTrue(bridge.isNativeApp())
        assertEquals("1.1.4", bridge.getAppVersion())
    }

    @Test
    fun notificationAccessFollowsTheListenerSettingAndTheDisclosureGate() {
        grantListenerAccess("")
        assertFalse(bridge.hasNotificationPermission())
        // flattenToString gives the package/class form that the listener setting holds, the same
        // form as the literal used in statusReportsWhatWasStored.
        grantListenerAccess(ComponentName(activity, PaymentNotificationListenerService::class.java).flattenToString())
        assertTrue(bridge.hasNotificationPermission())

        // With no disclosure accepted, and then with a blank version, opening settings starts
        // nothing; the null check below covers both calls, because nextStartedActivity would hand
        // back the earliest started intent.
        bridge.openNotificationSettings()
        bridge.setPushDisclosureAccepted("   ")
        bridge.openNotificationSettings()
        assertNull(shadowOf(activity).nextStartedActivity)
        // The version is trimmed before it is stored, and once it is non-empty the listener
        // settings screen opens.
        bridge.setPushDisclosureAccepted(" 2026-01 ")
        assertEquals("2026-01", status().getString("disclosureVersion"))
        bridge.openNotificationSettings()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun batteryOptimizationFollowsTheSystemAndOpensThisAppsDetails() {
        // The PowerManager shadow reports false until the package is marked as ignoring
        // optimisations.
        assertFalse(bridge.isBatteryOptimizationIgnored())
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        assertTrue(bridge.isBatteryOptimizationIgnored())
        bridge.openBatteryOptimizationSettings()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        // The details screen is aimed at this package through a package: URI.
        assertEquals("package:co.minevo.cardpixel", opened.dataString)
    }

    @Test
    fun testCatchIsQueuedLoggedCountedAndTheStatusEventSent() {
        // Leaves a dummy script as the last evaluated one, so the final assertion proves the
        // status event was dispatched after the catch.
        activity.webView().evaluateJavascript("1", null)
        bridge.sendTestCatch()
        val queue = awaitCaught(1)
        val queued = queue.getJSONObject(0)
        assertEquals("카드픽셀 테스트", queued.getString("app"))
        assertEquals("우리카드 승인 (카드의정석2 SHOPPER)", queued.getString("title"))
        assertEquals("14,500원 일시불 쿠팡 테스트결제", queued.getString("text"))
        // The bridge returns the queue serialised exactly as the store holds it.
        assertEquals(queue.toString(), bridge.getPendingPaymentsJson())
        val status = status()
        assertEquals(1, status.getInt("caughtCount"))
        // The newest log comes first; a test catch is logged as stored and is counted.
        assertEquals("stored", status.getJSONArray("recentLogs").getJSONObject(0).getString("status"))
        assertEquals(MainActivityTest.STATUS_EVENT, web.lastEvaluatedJavascript)
    }

    @Test
    fun ackRemovesOnlyTheListedIdsAndTellsThePage() {
        repeat(3) { bridge.sendTestCatch() }
        val queue = awaitCaught(3)
        val ids = (0 until 3).map { queue.getJSONObject(it).getString("id") }
        activity.webView().evaluateJavascript("1", null)
        // The empty string in the list matches no id, so only the first and third entries are
        // removed and the middle one is left.
        bridge.ackPayments("[\"${ids[0]}\", \"${ids[2]}\", \"\"]")
        assertEquals(MainActivityTest.STATUS_EVENT, web.lastEvaluatedJavascript)
        val left = JSONArray(bridge.getPendingPaymentsJson())
        assertEquals(1, left.length())
        assertEquals(ids[1], left.getJSONObject(0).getString("id"))
        // Input that is not a JSON array leaves the queue unchanged, and the call does not throw.
        bridge.ackPayments("{not json")
        assertEquals(1, JSONArray(bridge.getPendingPaymentsJson()).length())
    }

    @Test
    fun statusReportsWhatWasStored() {
        activity.webView().evaluateJavascript("1", null)
        // Turning capture off also dispatches the status event.
        bridge.setPushEnabled(false)
        assertEquals(MainActivityTest.STATUS_EVENT, web.lastEvaluatedJavascript)
        grantListenerAccess("co.minevo.cardpixel/co.minevo.cardpixel.PaymentNotificationListenerService")
        repeat(2) { bridge.sendTestCatch() }
        awaitCaught(2)
        val status = status()
        assertTrue(status.getBoolean("permissionGranted"))
        // No battery exemption was set in this test, so this stays false.
        assertFalse(status.getBoolean("batteryUnrestricted"))
        assertFalse(status.getBoolean("enabled"))
        assertEquals(2, status.getInt("caughtCount"))
        assertEquals(WebhookConfigStore.getLastCaughtAt(activity), status.getLong("lastCaughtAt"))
        assertTrue(status.getLong("lastCaughtAt") > 0)
        assertEquals(2, status.getInt("pendingCount"))
        assertEquals(2, status.getJSONArray("recentLogs").length())
        assertEquals("1.1.4", status.getString("appVersion"))
        // With no disclosure accepted, the key holds an empty string rather than being absent.
        assertEquals("", status.getString("disclosureVersion"))
    }

    @Test
    fun queueKeepsTheNewest500AndLogsTheNewest20First() {
        // The 501 enqueues with ids p0 to p500 go one past the 500 limit, so the oldest, p0, is
        // dropped and p1 becomes the head.
        repeat(501) { WebhookConfigStore.enqueueAlert(activity, JSONObject().put("id", "p$it")) }
        val queue = WebhookConfigStore.getPendingQueue(activity)
        assertEquals(500, queue.length())
        assertEquals("p1", queue.getJSONObject(0).getString("id"))
        assertEquals("p500", queue.getJSONObject(499).getString("id"))

        // Logs app0 to app20 are written with incrementCaught false. Only the newest 20 are kept,
        // newest first, so app20 leads, app1 is last and app0 is gone, while caughtCount stays 0.
        repeat(21) { WebhookConfigStore.appendLog(activity, "app$it", "preview", "stored", incrementCaught = false) }
        val logs = status().getJSONArray("recentLogs")
        assertEquals(20, logs.length())
        assertEquals("app20", logs.getJSONObject(0).getString("app"))
        assertEquals("app1", logs.getJSONObject(19).getString("app"))
        assertEquals(0, status().getInt("caughtCount"))
    }
}

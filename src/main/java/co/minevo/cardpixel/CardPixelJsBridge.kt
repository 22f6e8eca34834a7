/*
 * Exposes native app state and actions to the page loaded in the web view, with each annotated
 * method callable from JavaScript. Most calls forward to WebhookConfigStore for stored settings
 * and the pending payment queue. Calls that change what the page shows (acknowledging payments,
 * toggling capture) then call notifyWebNativeStateChanged on the activity. Anything that starts an
 * activity or asks for a Google token is posted to the UI thread with runOnUiThread.
 */
package co.minevo.cardpixel

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.webkit.JavascriptInterface

import androidx.core.app.NotificationManagerCompat

import org.json.JSONArray
import org.json.JSONException

class CardPixelJsBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun isNativeApp(): Boolean = true

    @JavascriptInterface
    fun getAppVersion(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun hasNotificationPermission(): Boolean {
        // Reports whether this app is an enabled notification listener, not whether it may post
        // notifications.
        return NotificationManagerCompat.getEnabledListenerPackages(activity).contains(activity.packageName)
    }

    @JavascriptInterface
    fun setPushDisclosureAccepted(version: String) {
        WebhookConfigStore.setDisclosureAccepted(activity, version)
    }

    @JavascriptInterface
    fun openNotificationSettings() {
        // Nothing opens until a push disclosure version has been stored, so
        // setPushDisclosureAccepted must run first; while the stored version is empty the call
        // returns silently.
        if (WebhookConfigStore.getDisclosureVersion(activity).isEmpty()) {
            return
        }
        // Bridge methods are called off the main thread, so the activity is started from a block
        // posted to the UI thread.
        activity.runOnUiThread {
            try {
                val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                activity.startActivity(intent)
            } catch (_: Exception) {
                activity.startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
    }

    @JavascriptInterface
    fun setPushSources(json: String): Boolean {
        return WebhookConfigStore.setPushSources(activity, json)
    }

    @JavascriptInterface
    fun getPendingPaymentsJson(): String {
        // Returns the whole pending queue serialised as JSON text; entries stay queued until
        // ackPayments removes them.
        return WebhookConfigStore.getPendingQueue(activity).toString()
    }

    @JavascriptInterface
    fun ackPayments(idsJson: String) {
        // Blank entries are dropped and duplicates collapse in the set. Unparsable input yields an
        // empty set, and ackPending and the state notification still run with it.
        val ids = try {
            val arr = JSONArray(idsJson)
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }.toSet()
        } catch (_: Exception) {
            emptySet()
        }
        WebhookConfigStore.ackPending(activity, ids)
        activity.notifyWebNativeStateChanged()
    }

    @JavascriptInterface
    fun setPushEnabled(enabled: Boolean) {
        WebhookConfigStore.setEnabled(activity, enabled)
        activity.notifyWebNativeStateChanged()
    }

    @JavascriptInterface
    fun isBatteryOptimizationIgnored(): Boolean {
        return try {
            val pm = activity.getSystemService(PowerManager::class.java)
            // A missing PowerManager or any thrown exception is reported as false.
            pm?.isIgnoringBatteryOptimizations(activity.packageName) == true
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun openBatteryOptimizationSettings() {
        activity.runOnUiThread {
            try {
                // Tries the app details screen first, then the battery optimisation list, then the
                // general settings screen.
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${activity.packageName}")
                )
                activity.startActivity(intent)
            } catch (_: Exception) {
                try {
                    activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                } catch (_: Exception) {
                    activity.startActivity(Intent(Settings.ACTION_SETTINGS))
                }
            }
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getStatusJson(): String {
        // Both flags are computed here and passed in, so the status JSON reflects the current
        // listener and battery state on every call.
        return WebhookConfigStore.buildStatusJson(
            activity,
            hasNotificationPermission(),
            isBatteryOptimizationIgnored()
        )
    }

    @JavascriptInterface
    fun sendTestCatch() {
        // Stores a fixed sample alert under this app's own package name, so the page can show a
        // captured payment without a real notification.
        WebhookDispatcher.storeAlert(
            activity,
            "카드픽셀 테스트",
            activity.packageName,
            "우리카드 승인 (카드의정석2 SHOPPER)",
            "14,500원 일시불 쿠팡 테스트결제",
            System.currentTimeMillis()
        )
    }

    @JavascriptInterface
    fun setThemeMode(mode: String) {
        // Any mode other than the exact string "dark" selects the light system bar style.
        activity.applySystemBarTheme(mode == "dark")
    }

    @JavascriptInterface
    fun setPullToRefreshEnabled(enabled: Boolean) {
        activity.setPullToRefreshEnabled(enabled)
    }

    @JavascriptInterface
    fun requestDriveAccessToken(scope: String) {
        activity.runOnUiThread {
            activity.requestGoogleAccessToken(scope)
        }
    }
}

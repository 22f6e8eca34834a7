/*
 * Turns a captured notification into a JSON alert with a random UUID id. On one background thread
 * it then queues the alert, logs it as stored while bumping the caught counter, and calls
 * onDispatchComplete. The single-thread executor handles alerts in the order they were submitted.
 */
package co.minevo.cardpixel

import android.content.Context
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object WebhookDispatcher {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Called on the executor thread, not on the thread that called storeAlert.
     */
    @Volatile
    var onDispatchComplete: (() -> Unit)? = null

    fun storeAlert(
        context: Context,
        appName: String,
        packageName: String,
        title: String,
        text: String,
        timestampMs: Long
    ) {
        val appContext = context.applicationContext
        val item = JSONObject().apply {
            put("id", UUID.randomUUID().toString())
            put("app", appName)
            put("packageName", packageName)
            put("title", title)
            put("text", text)
            put("timestamp", timestampMs)
        }
        executor.execute {
            WebhookConfigStore.enqueueAlert(appContext, item)
            WebhookConfigStore.appendLog(
                context = appContext,
                appName = appName,
                preview = "결제 알림 받음",
                status = "stored",
                incrementCaught = true
            )
            onDispatchComplete?.invoke()
        }
    }
}

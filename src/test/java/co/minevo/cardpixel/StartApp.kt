/*
 * Launches the app as the launcher would and prints the loaded URL, the JavaScript interface names
 * and the splash title. It also defines the helpers the other tests use to launch the activity and
 * find its views. launchApp takes the activity from the manifest's launcher intent, runs the full
 * create-start-resume setup and idles the main looper, so posted startup work has run. views
 * flattens the window's view tree, so callers can pick views by type and position instead of by
 * id.
 */
package co.minevo.cardpixel

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the app under Robolectric, its host here, and prints what came up:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = launchApp().get()
        // The WebView shadow keeps registered interfaces in a private map, read here by reflection
        // to list their names.
        val bridges = ReflectionHelpers.getField<Map<String, Any>>(shadowOf(activity.webView()), "javascriptInterfaces")
        println("WebView loaded: " + shadowOf(activity.webView()).lastLoadedUrl)
        println("Bridge registered as: " + bridges.keys.joinToString())
        println("Splash shows: " + activity.splashTitle())
    }
}

/** Launches the activity that the manifest's launcher intent names, as the launcher does. */
fun launchApp(): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    val controller = Robolectric.buildActivity(activityClass, intent).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

fun Activity.views(): List<View> {
    val found = mutableListOf<View>()
    fun walk(view: View) {
        found.add(view)
        // Depth-first with the parent before its children, so list order follows child order
        // within each group.
        if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
    }
    walk(window.decorView)
    return found
}

/**
 * single fails the test if the layout ever holds no WebView or more than one.
 */
fun Activity.webView(): WebView = views().filterIsInstance<WebView>().single()

/** The splash overlay is the last full-screen layer; its first text is the app's name. */
fun Activity.splashOverlay(): LinearLayout = views().filterIsInstance<LinearLayout>()
    .last { it.parent === webView().parent.parent }

/**
 * The overlay's second child holds the title text.
 */
fun Activity.splashTitle(): String =
    (splashOverlay().getChildAt(1) as TextView).text.toString()

package com.ralridex.yankeecandle

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app as Android would, with Robolectric as the host: not a test, left out of the
 * normal test run (see the README). Android has already created MyApp from the manifest; this
 * starts the launcher activity, lets the app run a few seconds, then prints the screen and the log.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        val backend = startBackend()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        println("== Screen: ${activity.javaClass.simpleName}")
        printViews(activity.window.decorView)
        println("== Log")
        ShadowLog.getLogs().forEach { println("${"  VDIWEA"[it.type]} ${it.tag}: ${it.msg}" + (it.throwable?.let { t -> " ($t)" } ?: "")) }
        backend.stop()
    }

    private fun printViews(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view.id != View.NO_ID && view.id > 0) {
            val name = try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { view.id.toString() }
            println("$name (${view.javaClass.simpleName})" + ((view as? TextView)?.let { ": ${it.text}" } ?: ""))
        } else if (view is TextView && view.text.isNotEmpty()) {
            println("(${view.javaClass.simpleName}): ${view.text}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it)) }
    }
}

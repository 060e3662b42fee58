/*
 * Checks that the app boots as Android would start it. The Application is MyApp, Intercom was
 * initialised with the configured app id, the manifest's launcher is MainActivity, and after setup
 * that activity shows its video view and next button.
 */
package com.ralridex.yankeecandle

import android.widget.RelativeLayout
import android.widget.VideoView
import com.ralridex.yankeecandle.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val backend = startBackend()

    @After
    fun tearDown() = backend.stop()

    @Test
    fun appStartsAndLauncherOpensWithItsLayout() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApp)
        // The id is compared verbatim with the app's configured value, so changing that value
        // breaks this assert.
        assertTrue(logsOf("Intercom").contains("initialized for app YOUR_INTERCOM_APP_ID"))

        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertTrue(activity.findViewById<VideoView>(R.id.videoView) != null)
        // isShown needs the view and every ancestor to be visible, so this fails if the button or
        // its container starts hidden.
        assertTrue(activity.findViewById<RelativeLayout>(R.id.nextButton).isShown)
    }
}

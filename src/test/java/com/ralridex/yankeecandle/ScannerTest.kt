/*
 * Robolectric tests of ScannerActivity against the local backend. Scan results are fed straight
 * into onScanResult, and the main looper's clock is advanced to step the activity's seconds
 * counter and its tips. Each test checks what the scanner shows, which activity it starts next and
 * which Answers events it logs. Backend status and client are changed through backend.status.*
 * system properties, which tearDown clears. Network loss and light levels are simulated through
 * Robolectric's connectivity and sensor shadows.
 */
package com.ralridex.yankeecandle

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.ralridex.yankeecandle.activity.FAQActivity
import com.ralridex.yankeecandle.activity.ScannerActivity
import com.ralridex.yankeecandle.activity.VideoOptionsActivity
import com.ralridex.yankeecandle.activity.modal.BackendErrorModal
import com.ralridex.yankeecandle.activity.modal.ScanFailedModal
import com.ralridex.yankeecandle.component.ScanTip
import com.ralridex.yankeecandle.model.Label
import java.math.BigInteger
import java.time.Duration
import net.quikkly.core.ScanResult
import net.quikkly.core.Tag
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScannerTest {

    private val backend = startBackend()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * idleFor advances the main looper's clock and runs the tasks that fall due, which is how
     * these tests move timeElapsed forward.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() {
        backend.stop()
        listOf("backend.status.YankeeCandleVideoLabels", "backend.status.client").forEach { System.clearProperty(it) }
    }

    /**
     * Adds a light sensor between create and start, so the sensor exists once the activity is
     * started and resumed. With ticking, the helper waits until timeElapsed has moved past 0.
     * Tests where maintenance, a backend fault or lost network should keep the counter at 0 pass
     * false.
     */
    private fun startScanner(ticking: Boolean = true): ActivityController<ScannerActivity> {
        val controller = Robolectric.buildActivity(ScannerActivity::class.java).create()
        shadowOf(controller.get().getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        controller.start().resume().visible()
        if (ticking) assertTrue(idleUntil { controller.get().timeElapsed > 0 })
        return controller
    }

    /**
     * Wraps one tag in a scan result. The label id is read as a base-36 number, so "ab" gives 10 ×
     * 36 + 11 = 371, and the tests expect the scanner to recover the same id string from that
     * number.
     */
    private fun result(status: Int, labelId: String) = ScanResult(status, arrayOf<Tag?>(Tag(BigInteger(labelId, 36))))

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun Activity.tipText() = findViewById<TextView>(R.id.tip_text).text.toString()

    /**
     * Counts the Label found events in the Answers log, which tells whether a scan was accepted at
     * all.
     */
    private fun labelFoundEvents() = logsOf("Answers").count { it.startsWith("custom event: Label found") }

    @Test
    fun scannedLabelIsFetchedAndItsVideoOpened() {
        assertTrue(launchUntilSignedIn())
        val scanner = startScanner().get()
        // Four results arrive in one scan session, two for each status and the last for a
        // different label, yet exactly one Label found event may result. Everything after the
        // accepted label is therefore ignored, balsam included.
        repeat(2) { scanner.onScanResult(result(200, "vanilla")) }
        scanner.onScanResult(result(10000, "vanilla"))
        scanner.onScanResult(result(10000, "balsam"))

        assertEquals(1, labelFoundEvents())
        // On success, the success images show, the FAQ button and the glare text hide, and the
        // device vibrates.
        assertTrue(scanner.shown(R.id.successImage) && scanner.shown(R.id.backgroundImageSuccess))
        assertFalse(scanner.shown(R.id.faqButton) || scanner.shown(R.id.glare_text))
        assertTrue(shadowOf(scanner.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating)
        // Once the label is fetched, the scanner finishes itself after starting
        // VideoOptionsActivity with the Label as a serializable extra.
        assertTrue(idleUntil { scanner.isFinishing })
        val next = shadowOf(scanner).nextStartedActivity
        assertEquals(VideoOptionsActivity::class.java.name, next.component!!.className)
        val label = next.getSerializableExtra(VideoOptionsActivity.PARAM_LABEL) as Label
        assertEquals("vanilla", label.id)
        // videoUrl comes from the backend's answer, so it is built on the local backend's base
        // URL.
        assertEquals(backend.baseUrl + "videos/vanilla.mp4", label.videoUrl)
        // Label scanned carries a Duration, so a timer for that event was started with timeEvent
        // before this scan.
        assertTrue(logsOf("Answers").any { it.startsWith("custom event: Label scanned {Label ID=vanilla, Duration=") })
    }

    @Test
    fun unknownLabelIsUndoneAndLeadsToTheStatusCheck() {
        assertTrue(launchUntilSignedIn())
        val scanner = startScanner().get()
        // The backend doesn't know this label, so the fetch fails, a toast shows error_label_fetch
        // and the success state is rolled back.
        scanner.onScanResult(result(10000, "unknown"))
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_label_fetch) })
        assertFalse(scanner.isScanSuccess || scanner.shown(R.id.successImage))
        val container = scanner.findViewById<ViewGroup>(R.id.contentContainer)
        // Any progress indicator in the content container must be gone after the failure.
        assertFalse((0 until container.childCount).any { container.getChildAt(it) is ProgressBar })
        // With the status check now reporting the label service as offline/deploying, the same
        // failed scan must bring up the maintenance view while the scanner stays open.
        System.setProperty("backend.status.YankeeCandleVideoLabels", "offline/deploying")
        scanner.onScanResult(result(10000, "unknown"))
        assertTrue(idleUntil { scanner.shown(R.id.maintenanceView) })
        assertFalse(scanner.isFinishing)
    }

    @Test
    fun tipsFollowTheClockUntilTheHelpPopup() {
        val scanner = startScanner().get()
        // At second 0, DEFAULT applies, and its text appears as glare_text.
        assertTrue(scanner.shown(R.id.glare_text))
        // After 10 seconds, POSITION's minTimeElapsed of 10 is reached, so its text replaces the
        // glare text.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(app.getString(R.string.tip_position), scanner.tipText())
        assertFalse(scanner.shown(R.id.glare_text))

        // At 10 + 21 = 31 seconds, past ROTATE's 20, the help popup has been started for a result
        // and the tip is hidden.
        looper.idleFor(Duration.ofSeconds(21))
        val popup = shadowOf(scanner).nextStartedActivityForResult
        assertEquals(ScanFailedModal::class.java.name, popup.intent.component!!.className)
        assertFalse(scanner.shown(R.id.tip_text))
        // While the popup is up the counter is stopped: five more seconds leave timeElapsed
        // unchanged.
        val stoppedAt = scanner.timeElapsed
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(stoppedAt, scanner.timeElapsed)

        // Try again in the real modal must set RESULT_OK; the results are then delivered to the
        // scanner by hand.
        val modal = Robolectric.buildActivity(ScanFailedModal::class.java, popup.intent).setup().get()
        modal.findViewById<Button>(R.id.tryAgainButton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(modal).resultCode)
        // Setting 12 makes a reset visible: RESULT_CANCELED leaves the counter at 12, while
        // RESULT_OK restarts it at 0.
        scanner.timeElapsed = 12
        shadowOf(scanner).receiveResult(popup.intent, Activity.RESULT_CANCELED, null)
        assertEquals(12, scanner.timeElapsed)
        shadowOf(scanner).receiveResult(popup.intent, Activity.RESULT_OK, null)
        assertEquals(0, scanner.timeElapsed)
    }

    @Test
    fun helpButtonOpensTheFaq() {
        val scanner = startScanner().get()
        // Help must end the scan timer, so Label scan stopped carries a Duration; it must also log
        // the CTA event and open FAQActivity.
        scanner.findViewById<View>(R.id.faqButton).performClick()
        assertEquals(FAQActivity::class.java.name, shadowOf(scanner).nextStartedActivity.component!!.className)
        assertTrue(logsOf("Answers").any { it.startsWith("custom event: Label scan stopped {Duration=") })
        assertTrue(logsOf("Answers").contains("custom event: CTA tapped {CTA=Help}"))
    }

    @Test
    fun darknessShowsItsTipAndBlocksTheOthers() {
        val scanner = startScanner().get()
        val sensors = shadowOf(scanner.getSystemService(SensorManager::class.java))
        // Delivers one light reading, in lux, to every listener registered for the sensor.
        fun light(lux: Float) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_LIGHT), floatArrayOf(lux)).build())

        // At 1 lux the DARK tip replaces the glare text, and ten seconds later it still holds
        // although POSITION would be due.
        light(1f)
        assertEquals(app.getString(R.string.tip_dark), scanner.tipText())
        assertFalse(scanner.shown(R.id.glare_text))
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(app.getString(R.string.tip_dark), scanner.tipText())
        // At 100 lux darkness ends, and the tip the clock has reached comes back: POSITION, after
        // more than 10 seconds.
        light(100f)
        assertEquals(app.getString(R.string.tip_position), scanner.tipText())
        assertTrue(scanner.shown(R.id.tip_text))
    }

    @Test
    fun maintenanceShowsItsViewAndTurnsScanningOff() {
        // Maintenance is reported before the scanner starts, so the helper must not wait for the
        // counter to tick.
        System.setProperty("backend.status.YankeeCandleVideoLabels", "offline/deploying")
        val scanner = startScanner(ticking = false).get()
        assertTrue(idleUntil { scanner.shown(R.id.maintenanceView) })
        // A scan during maintenance is dropped: no Label found event and no popup.
        scanner.onScanResult(result(200, "vanilla"))
        assertEquals(0, labelFoundEvents())
        assertTrue(shadowOf(scanner).nextStartedActivityForResult == null)
    }

    @Test
    fun backendProblemsOpenTheErrorModalWhichClosesTheScanner() {
        // Two faults run in turn: the other offline status value, and a client the backend
        // refuses. Each must open BackendErrorModal for a result.
        for (setting in listOf("backend.status.YankeeCandleVideoLabels" to "offline/unkown", "backend.status.client" to "nobody:x")) {
            System.setProperty(setting.first, setting.second)
            val scanner = startScanner(ticking = false).get()
            assertTrue(idleUntil { shadowOf(scanner).peekNextStartedActivityForResult() != null })
            val modal = shadowOf(scanner).nextStartedActivityForResult
            assertEquals(BackendErrorModal::class.java.name, modal.intent.component!!.className)
            val modalActivity = Robolectric.buildActivity(BackendErrorModal::class.java, modal.intent).setup().get()
            modalActivity.findViewById<Button>(R.id.closeButton).performClick()
            assertTrue(modalActivity.isFinishing)
            // Close finishes the modal without a result, so the scanner receives RESULT_CANCELED
            // and finishes itself too.
            shadowOf(scanner).receiveResult(modal.intent, Activity.RESULT_CANCELED, null)
            assertTrue(scanner.isFinishing)
            // Cleared inside the loop so the second case runs without the first fault.
            System.clearProperty(setting.first)
        }
    }

    @Test
    fun withoutNetworkScanningAndTipsStopUntilItReturns() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Kept so the network can be restored later; a null active network makes the app see
        // itself as offline.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val scanner = startScanner(ticking = false).get()
        assertTrue(idleUntil { scanner.shown(R.id.noInternetView) })
        assertFalse(scanner.shown(R.id.glare_text))
        // Scans are ignored while offline.
        scanner.onScanResult(result(200, "vanilla"))
        assertEquals(0, labelFoundEvents())

        connectivity.setActiveNetworkInfo(network)
        // Calls onAvailable on every registered network callback, as the system would when the
        // network returns.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // Once the network is back, the no-internet view hides, the counter runs again, the glare
        // tip returns and a scan is accepted.
        assertTrue(idleUntil { !scanner.shown(R.id.noInternetView) && scanner.timeElapsed > 0 })
        assertTrue(scanner.shown(R.id.glare_text))
        scanner.onScanResult(result(200, "vanilla"))
        assertEquals(1, labelFoundEvents())
    }

    @Test
    fun recreatedScannerGetsItsTimeAndTipBack() {
        val controller = startScanner()
        // Values unlike the defaults are set before saving, so a real restore can be told apart
        // from a fresh start.
        controller.get().timeElapsed = 15
        controller.get().currentScanningTip = ScanTip.POSITION
        val state = Bundle()
        controller.saveInstanceState(state)
        // create(state) runs only onCreate with the Bundle, so the activity must read both values
        // back there.
        val restored = Robolectric.buildActivity(ScannerActivity::class.java).create(state).get()
        assertEquals(15, restored.timeElapsed)
        assertEquals(ScanTip.POSITION, restored.currentScanningTip)
    }
}

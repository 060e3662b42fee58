/*
 * Robolectric tests of the simpler screens and the Analytics wrapper. The screens are
 * MainActivity's onboarding video, FAQActivity's links and buttons, and PromotionActivity's store
 * finder. Each screen test clicks a view, reads back the intent the activity started, and checks
 * the Answers or Intercom log lines the tap wrote. The Analytics test drives Robolectric's clock
 * to check timed events.
 */
package com.ralridex.yankeecandle

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.VideoView
import com.ralridex.yankeecandle.activity.FAQActivity
import com.ralridex.yankeecandle.activity.MainActivity
import com.ralridex.yankeecandle.activity.PromotionActivity
import com.ralridex.yankeecandle.activity.ScannerActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val backend = startBackend()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = backend.stop()

    /**
     * Clicks the view and pops the intent it started, which is null if the click started nothing.
     */
    private fun Activity.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun onboardingLoopsItsVideoMutedAndOpensTheScanner() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val video = shadowOf(activity.findViewById<VideoView>(R.id.videoView))
        val uri = "android.resource://${app.packageName}/${R.raw.bgd_video}"
        assertEquals(uri, video.videoURIString)
        // The shadow VideoView prepares no player, so a prepared MediaPlayer is handed to the
        // activity's prepared listener by hand.
        val player = preparedPlayer(uri)
        video.onPreparedListener.onPrepared(player)
        assertTrue(player.isPlaying && player.isLooping)
        // Player volumes are never negative, so a sum of 0 means both channels are at 0 and the
        // video plays muted.
        assertEquals(0f, shadowOf(player).leftVolume + shadowOf(player).rightVolume, 0f)
        // Completion is invoked directly; with no properties the event is logged as {}.
        video.onCompletionListener.onCompletion(player)
        assertTrue(logsOf("Answers").contains("custom event: Onboarding video completed {}"))

        assertEquals(ScannerActivity::class.java.name, activity.click(R.id.nextButton)!!.component!!.className)
        assertTrue(logsOf("Answers").contains("custom event: CTA tapped {CTA=Unlock your candle}"))
    }

    @Test
    fun faqLinksOpenTheBrowserAndItsButtonsTheMessengerAndPromotion() {
        val activity = Robolectric.buildActivity(FAQActivity::class.java).setup().get()
        // Each link must open the browser with ACTION_VIEW. The list keeps the click order, so
        // links[0] belongs to legalLink.
        val links = listOf(R.id.legalLink, R.id.termsLink, R.id.techLink).map { activity.click(it)!! }
        assertTrue(links.all { it.action == Intent.ACTION_VIEW })
        assertEquals("https://www.brand.example/customer-service/privacy-and-security", links[0].dataString)
        assertEquals("https://www.brand.example/customer-service/terms-and-conditions", links[1].dataString)
        assertEquals("https://quikklycodes.com/legals", links[2].dataString)

        // Contact opens the Intercom messenger rather than an activity, so only the log line is
        // checked.
        activity.click(R.id.contactButton)
        assertTrue(logsOf("Intercom").contains("messenger displayed"))
        assertEquals(PromotionActivity::class.java.name, activity.click(R.id.createButton)!!.component!!.className)
        assertTrue(logsOf("Answers").contains("custom event: CTA tapped {CTA=Create your personalized candle}"))
    }

    @Test
    fun promotionOpensTheStoreFinder() {
        val activity = Robolectric.buildActivity(PromotionActivity::class.java).setup().get()
        val browser = activity.click(R.id.findStoreButton)!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://stores.brand.example/", browser.dataString)
        assertTrue(logsOf("Answers").contains("custom event: CTA tapped {CTA=Find nearest store}"))
    }

    @Test
    fun analyticsReportsEventsTimesThemAndIdentifiesTheUser() {
        // provideAnalytics must return one shared instance, so a timer started through one caller
        // is seen by another.
        val analytics = (app as MyApp).provideAnalytics()
        assertTrue(analytics === app.provideAnalytics())
        analytics.timeEvent("Label scanned")
        // The shadow clock drives SystemClock.elapsedRealtime. The 2500 ms between timeEvent and
        // trackEvent therefore gives a Duration of 2500 / 1000.0 = 2.5.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500))
        analytics.trackEvent("Label scanned", hashMapOf("Label ID" to "vanilla"))
        // The first trackEvent removed the timer, so this repeat carries no Duration and, having
        // no properties, logs {}.
        analytics.trackEvent("Label scanned")
        analytics.identify("1500000000000")
        // Comparing the whole list also shows that identify wrote nothing under the Answers tag.
        assertEquals(
            listOf("custom event: Label scanned {Label ID=vanilla, Duration=2.5}", "custom event: Label scanned {}"),
            logsOf("Answers"))
        assertTrue(logsOf("Crashlytics").contains("user identifier: 1500000000000"))
    }
}

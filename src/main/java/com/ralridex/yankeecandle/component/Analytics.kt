package com.ralridex.yankeecandle.component

import android.content.Context
import android.os.SystemClock

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

/**
 * Reports the app's events to Answers, and the user to Crashlytics. An event timed with timeEvent
 * carries the seconds since then on its next trackEvent.
 */
class Analytics(context: Context) {

    private val timers = HashMap<String, Long>()

    fun trackEvent(name: String, properties: HashMap<String, String> = hashMapOf()) {
        val event = CustomEvent(name)
        properties.forEach { (key, value) -> event.putCustomAttribute(key, value) }
        timers.remove(name)?.let { start ->
            event.putCustomAttribute("Duration", (SystemClock.elapsedRealtime() - start) / 1000.0)
        }
        Answers.getInstance().logCustom(event)
    }

    fun timeEvent(name: String) {
        timers[name] = SystemClock.elapsedRealtime()
    }

    fun identify(userId: String) {
        Crashlytics.setUserIdentifier(userId)
    }
}

// Part of the small Sensey replacement (see Sensey.kt): reports when the light level crosses the
// threshold.
package com.github.nisrulz.sensey

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

class LightDetector(private val threshold: Float, private val listener: LightListener) : SensorEventListener {

    private var dark: Boolean? = null

    override fun onSensorChanged(event: SensorEvent) {
        val isDark = event.values[0] <= threshold
        if (isDark != dark) {
            dark = isDark
            if (isDark) listener.onDark() else listener.onLight()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    interface LightListener {
        fun onDark()
        fun onLight()
    }
}

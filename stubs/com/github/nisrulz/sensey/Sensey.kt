// Small replacement for the Sensey sensor helper, which no registry serves, on Android's
// SensorManager: light detection only.
package com.github.nisrulz.sensey

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

class Sensey private constructor() {

    private var sensorManager: SensorManager? = null
    private val detectors = ArrayList<LightDetector>()

    fun init(context: Context) {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    fun startLightDetection(listener: LightDetector.LightListener) {
        val manager = sensorManager ?: return
        val sensor = manager.getDefaultSensor(Sensor.TYPE_LIGHT) ?: return
        val detector = LightDetector(DARK_THRESHOLD, listener)
        manager.registerListener(detector, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        detectors.add(detector)
    }

    fun stop() {
        detectors.forEach { sensorManager?.unregisterListener(it) }
        detectors.clear()
    }

    companion object {

        /** Lux at or below which it is dark. */
        const val DARK_THRESHOLD = 3f

        private val instance = Sensey()

        fun getInstance(): Sensey = instance
    }
}

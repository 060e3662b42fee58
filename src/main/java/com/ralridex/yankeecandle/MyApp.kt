/*
 * Sets up services for the whole process when the app starts: logging, crash and event reporting,
 * the default font, automatic state saving for activities, the Quikkly scanner and Intercom. It
 * also holds the shared Analytics object and a video cache proxy that is built on first use.
 * Activities reach both through provideAnalytics() and getProxy() by casting their application to
 * this class.
 */
package com.ralridex.yankeecandle

import android.app.Application

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.danikula.videocache.HttpProxyCacheServer
import com.evernote.android.state.StateSaver
import com.ralridex.yankeecandle.component.Analytics

import io.fabric.sdk.android.Fabric
import io.intercom.android.sdk.Intercom

import net.quikkly.android.Quikkly
import net.quikkly.core.QuikklyCore

import timber.log.Timber

import uk.co.chrisjenx.calligraphy.CalligraphyConfig

/**
 * Application class
 */
class MyApp : Application() {

    /**
     * Set in onCreate, which runs before any activity. Calling provideAnalytics() before that
     * throws, because the lateinit field is still unset.
     */
    private lateinit var analytics: Analytics
    private var proxy: HttpProxyCacheServer? = null

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())

        Fabric.with(this, Crashlytics())
        Fabric.with(this, Answers())

        analytics = Analytics(this)

        CalligraphyConfig.initDefault(
            CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/avenir_roman.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        )

        StateSaver.setEnabledForAllActivitiesAndSupportFragments(this, true)

        if (!Quikkly.isConfigured()) {
            Quikkly.configureInstance(this, "blueprint_0079.json", 4, 2)
        }
        QuikklyCore.checkLinking()

        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID")
    }

    /**
     * Builds the proxy on the first call and returns that same proxy on every later call.
     */
    fun getProxy(): HttpProxyCacheServer {
        if (proxy == null) {
            proxy = newProxy()
        }
        return proxy!!
    }

    private fun newProxy(): HttpProxyCacheServer {
        return HttpProxyCacheServer(this)
    }

    fun provideAnalytics(): Analytics = analytics
}

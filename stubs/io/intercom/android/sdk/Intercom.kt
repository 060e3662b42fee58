// Stand-in for the Intercom customer messenger SDK (only AndroidX builds are served): it opens no
// messenger and writes what it is given to the Android log.
package io.intercom.android.sdk

import android.app.Application
import android.util.Log

import io.intercom.android.sdk.identity.Registration

class Intercom private constructor() {

    fun displayMessenger() {
        Log.i("Intercom", "messenger displayed")
    }

    fun registerIdentifiedUser(registration: Registration) {
        Log.i("Intercom", "registered user " + registration.userId)
    }

    companion object {

        private var client: Intercom? = null

        fun initialize(application: Application, apiKey: String, appId: String) {
            client = Intercom()
            Log.i("Intercom", "initialized for app $appId")
        }

        fun client(): Intercom = client ?: throw IllegalStateException("Intercom.initialize has not been called")
    }
}

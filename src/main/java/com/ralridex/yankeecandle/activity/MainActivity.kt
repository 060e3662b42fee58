/*
 * Runs the first screen: it loops a muted background video, sends the user to ScannerActivity from
 * the next button, and makes sure an account exists. With no stored access token, it creates a
 * user on the server, stores the credentials, identifies the user to analytics and Intercom, then
 * requests tokens and stores them. With a stored token, it only identifies the stored username
 * again.
 */
package com.ralridex.yankeecandle.activity

import android.net.Uri
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.VideoView

import com.ralridex.yankeecandle.MyApp
import com.ralridex.yankeecandle.R
import com.ralridex.yankeecandle.component.Analytics
import com.ralridex.yankeecandle.helpers.Session
import com.ralridex.yankeecandle.model.GrantType
import com.ralridex.yankeecandle.model.TokenRequest
import com.ralridex.yankeecandle.model.UserRequest
import com.ralridex.yankeecandle.service.APIService
import com.ralridex.yankeecandle.service.disposable

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.math.BigInteger
import java.security.SecureRandom

import timber.log.Timber

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSystemPadding()
        initUI()
        maybeCreateUser()
    }

    private fun initUI() {
        val videoUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.bgd_video)
        findViewById<VideoView>(R.id.videoView).setVideoURI(videoUri)

        // The prepared callback supplies the MediaPlayer, so looping, zero volume on both channels
        // and playback start are set there.
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener {
            it.isLooping = true
            it.setVolume(0f, 0f)
            it.start()
        }

        findViewById<VideoView>(R.id.videoView).setOnCompletionListener {
            provideAnalytics()?.trackEvent("Onboarding video completed")
        }

        findViewById<RelativeLayout>(R.id.nextButton).setOnClickListener {
            val intent = ScannerActivity.newIntent(this)
            startActivity(intent)

            provideAnalytics()?.trackEvent("CTA tapped", hashMapOf("CTA" to "Unlock your candle"))
        }
    }

    private fun maybeCreateUser() {
        // The stored access token marks an existing account. It is written only after both network
        // calls succeed.
        if (Session.getAccessToken(this) == null) {
            Timber.i("Creating new user...")
            // The username is the current time in milliseconds. The password below is a 128-bit
            // random number in base 36, so it has at most 25 characters (36^25 exceeds 2^128 but
            // 36^24 does not), and fewer when it has leading zeros.
            val username = System.currentTimeMillis().toString()
            // random password, not derivable from the username
            val password = BigInteger(128, SecureRandom()).toString(36)

            val userRequest = UserRequest(username, password, "Dum", "Dummy")

            val service = APIService.create(this)
            // createUser and then generateTokens run in sequence on the io scheduler, and the
            // result is handled on the main thread. The subscription is kept in the shared
            // disposable variable.
            disposable = (
                service.createUser(APIService.API_BASIC_AUTHORIZATION_VALUE, userRequest)
                    .flatMap { user ->
                        Timber.i("Got user! %s", user.username)

                        Session.saveUsername(this, user.username)
                        // The saved password is the locally generated one, not a value taken from
                        // the response.
                        Session.savePassword(this, password)

                        user.username?.let {
                            this.provideAnalytics()?.identify(it)
                            registerUserWithIntercom(it)
                        }

                        // The token request uses the local username, not the username returned by
                        // the server.
                        val request = TokenRequest(GrantType.password.name, username, password)

                        service.generateTokens(APIService.API_BASIC_AUTHORIZATION_VALUE, request)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe ({ token ->
                        Timber.i("Got access token!")
                        Timber.i("Got refresh token!")

                        // If either call fails, only a log line is written and no tokens are
                        // saved.
                        Session.saveTokens(this, token.accessToken, token.refreshToken)

                    }, { e -> Timber.e(e, "Error while creating user") })
            )
        } else {
            // Identification happens again on each run of this screen with a stored token.
            Session.getUsername(this)?.let {
                this.provideAnalytics()?.identify(it)
                registerUserWithIntercom(it)
            }

            Timber.i("User is already created")
        }
    }

    private fun registerUserWithIntercom(userId: String) {
        val userAttributes = Registration.create().withUserId(userId)
        Intercom.client().registerIdentifiedUser(userAttributes)
    }

    private fun provideAnalytics(): Analytics? = (application as? MyApp)?.provideAnalytics()

    override fun onStop() {
        super.onStop()
    }
}

package com.ralridex.yankeecandle

import android.media.MediaPlayer
import android.os.Looper
import backend.BackendServer
import com.ralridex.yankeecandle.activity.MainActivity
import com.ralridex.yankeecandle.helpers.Session
import java.net.URI
import keystore.AndroidKeyStoreStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowLog

/**
 * Starts the backend stand-in and points the JVM's HTTP proxy (the internet probe) at it. Also
 * installs the keystore stand-in, as the host lacks the device's Android Keystore.
 */
fun startBackend(): BackendServer {
    AndroidKeyStoreStandIn.install()
    val server = BackendServer.start()
    System.setProperty("http.proxyHost", "127.0.0.1")
    System.setProperty("http.proxyPort", URI(server.baseUrl).port.toString())
    return server
}

/** Runs the main looper, as Android would, until the condition holds or the time is up. */
fun idleUntil(timeoutMillis: Long = 5000, condition: () -> Boolean): Boolean {
    val end = System.nanoTime() + timeoutMillis * 1_000_000
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}

/** Launches the app and waits until MainActivity has stored an access token. */
fun launchUntilSignedIn(): Boolean {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    return idleUntil { Session.getAccessToken(RuntimeEnvironment.getApplication()) != null }
}

/** A player for the video at uri, prepared as the device's player would be. */
fun preparedPlayer(uri: String?) = MediaPlayer().also {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), ShadowMediaPlayer.MediaInfo(2000, 0))
    it.setDataSource(uri)
    it.prepare()
}

fun logsOf(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

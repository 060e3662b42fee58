package com.ralridex.yankeecandle

import android.os.Looper
import backend.BackendServer
import java.net.URI
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts the backend stand-in and points the JVM's HTTP proxy (the internet probe) at it. */
fun startBackend(): BackendServer {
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

fun logsOf(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

/*
 * Robolectric tests of account setup against the local backend. Each test launches MainActivity
 * until Session holds an access token. It then checks what Session stored, what Crashlytics and
 * Intercom logged, and that an authenticated API call goes through. Tests change the backend's
 * answers by setting backend.* system properties, such as token lifetimes or the client it
 * accepts, and tearDown clears them.
 */
package com.ralridex.yankeecandle

import com.ralridex.yankeecandle.extras.PreferenceHelper
import com.ralridex.yankeecandle.helpers.Session
import com.ralridex.yankeecandle.service.APIService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly started backend,
     * which tearDown stops.
     */
    private val backend = startBackend()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        backend.stop()
        // Cleared after every test, including one whose asserts fail before it clears its own
        // property.
        listOf("backend.client", "backend.accessTokenSeconds", "backend.refreshTokenSeconds").forEach { System.clearProperty(it) }
    }

    @Test
    fun firstLaunchCreatesTheAccountAndStoresItsTokens() {
        assertTrue(launchUntilSignedIn())
        val username = Session.getUsername(app)!!
        val password = Session.getPassword(app)!!
        // Compares the password against every value in the default preferences, so it must not be
        // stored there in plain form.
        assertFalse(PreferenceHelper.defaultPrefs(app).all.values.contains(password))
        assertNotNull(Session.getRefreshToken(app))
        // Signing in must identify the user to Crashlytics and Intercom under the same username
        // that Session holds.
        assertTrue(logsOf("Crashlytics").contains("user identifier: $username"))
        assertTrue(logsOf("Intercom").contains("registered user $username"))
        // A request through the API client must succeed with the tokens just stored.
        assertEquals("vanilla", APIService.create(app).getLabel("vanilla").blockingGet().id)
    }

    @Test
    fun laterLaunchIdentifiesTheStoredUserAgain() {
        // The pre-seeded tokens and username play the part of an earlier launch. The launch must
        // reuse them rather than create a new account, which is why the access token still reads
        // stored-access afterwards.
        Session.saveTokens(app, "stored-access", "stored-refresh")
        Session.saveUsername(app, "1500000000000")
        assertTrue(launchUntilSignedIn())
        assertEquals("stored-access", Session.getAccessToken(app))
        assertTrue(logsOf("Crashlytics").contains("user identifier: 1500000000000"))
        assertTrue(logsOf("Intercom").contains("registered user 1500000000000"))
    }

    /** Issues the first tokens already expired, then checks that a request renews them and succeeds. */
    private fun assertExpiredTokensRenewed(vararg lifetimes: String, token: () -> String?) {
        // A lifetime of 0 seconds makes the tokens issued at sign-in already expired.
        lifetimes.forEach { System.setProperty(it, "0") }
        assertTrue(launchUntilSignedIn())
        val expired = token()
        // Cleared before the request, so that tokens issued during renewal do not expire at once
        // as well.
        lifetimes.forEach { System.clearProperty(it) }
        assertEquals("vanilla", APIService.create(app).getLabel("vanilla").blockingGet().id)
        // A changed token shows that renewal actually happened, not only that the request passed.
        assertNotEquals(expired, token())
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheRequestRetried() =
        assertExpiredTokensRenewed("backend.accessTokenSeconds") { Session.getAccessToken(app) }

    /**
     * With both lifetimes at 0, the refresh token is dead too, so renewal has to sign in again
     * with the stored username and password, and that yields a new refresh token.
     */
    @Test
    fun expiredRefreshTokenFallsBackToUsernameAndPassword() =
        assertExpiredTokensRenewed("backend.accessTokenSeconds", "backend.refreshTokenSeconds") { Session.getRefreshToken(app) }

    @Test
    fun refusedClientSavesNothingAndTheNextLaunchTriesAgain() {
        // With a client credential the backend refuses, sign-in fails, no tokens may be stored,
        // and the failure is logged.
        System.setProperty("backend.client", "someone-else:secret")
        assertFalse(launchUntilSignedIn())
        assertNull(Session.getAccessToken(app))
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("Error while creating user") })
        System.clearProperty("backend.client")
        // The same app with the property cleared: the next launch must retry and succeed, so the
        // failure left nothing behind that blocks a new attempt.
        assertTrue(launchUntilSignedIn())
    }
}

/*
 * Browser sign-in, run from the page's ZalnoriaNativeAuth bridge and from links delivered to
 * MainActivity against the stand-in sign-in service. The test plays the browser (it GETs the URL
 * MainActivity opened) and the page (it answers __zalnoriaApplyNativeUser).
 */
package com.zalnoria.app

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import com.zalnoria.stubs.AndroidHost
import com.zalnoria.stubs.StandInBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

private const val APP = "https://musicapp.example"
private const val OK = "\"ok\""
private const val REJECTED = "Invalid or expired sign-in code."

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AuthTest {
    private lateinit var backend: StandInBackend
    private lateinit var controller: ActivityController<MainActivity>
    private var answered = 0
    private val activity get() = controller.get()
    private val auth get() = activity.bridge<MainActivity.NativeAuthJsBridge>("ZalnoriaNativeAuth")

    @Before
    fun setUp() {
        backend = AndroidHost.prepare()
        RecordingWebView.scripts.clear()
        controller = AndroidHost.launch()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        AndroidHost.shutdown()
    }

    private fun scripts(hook: String) = RecordingWebView.scripts.filter { it.contains("$hook(") }
    private fun errors() = scripts("__zalnoriaMobileAuthError").map { it.substringAfter("AuthError(").substringBefore(");") }
    private fun exchanges() = backend.requestLog().count { it.startsWith("POST /api/auth/mobile-exchange") }
    private fun link(url: String) = controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /** The URL of the browser tab MainActivity started. */
    private fun browserUrl(): String {
        var url: String? = null
        assertTrue(AndroidHost.runUntil(10000) {
            shadowOf(activity).nextStartedActivity?.dataString?.let { if ("/api/auth/google" in it) url = it }
            url != null
        })
        return url!!
    }

    /** Starts sign-in and lets the browser sign the challenge in; returns the browser's URL. */
    private fun signIn(verifyAge: Boolean = false): String {
        if (verifyAge) auth.startGoogleVerifyAge() else auth.startGoogleLogin()
        return browserUrl().also { URL(it).readText() }
    }

    /** Waits for the next user handed to the page, answers for the page and returns the user's id. */
    private fun pageAnswers(answer: String): String {
        val shadow = shadowOf(activity.webView())
        assertTrue(AndroidHost.runUntil(20000) { scripts("__zalnoriaApplyNativeUser").size > answered })
        assertTrue(shadow.lastEvaluatedJavascript.contains("__zalnoriaApplyNativeUser("))
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        val user = scripts("__zalnoriaApplyNativeUser")[answered++]
        return JSONObject(user.substringAfter("ApplyNativeUser(").substringBefore(") ? 'ok'")).getString("id")
    }

    @Test
    fun loginSignsInThroughBrowserAndStoresCookieForAppOrigin() {
        val url = signIn()
        assertTrue(url, Regex("$APP/api/auth/google\\?mobile=1&challenge=[0-9a-f]{64}").matches(url))
        // The stand-in accepts the code only with the verifier whose SHA-256 is that challenge.
        assertEquals("u1", pageAnswers(OK))
        assertTrue(CookieManager.getInstance().getCookie(APP).orEmpty().contains("zal_session="))
        assertEquals(1, exchanges())
    }

    @Test
    fun verifyAgeSignsInWithVerifyAgeFlag() {
        val url = signIn(verifyAge = true)
        assertTrue(url, Regex("$APP/api/auth/google\\?mobile=1&verifyAge=1&challenge=[0-9a-f]{64}").matches(url))
        assertEquals("u1", pageAnswers(OK))
    }

    @Test
    fun authLinkExchangesItsCode() {
        auth.startGoogleLogin()
        val url = browserUrl()
        // The first status check has been answered pending; the next is 2 s away.
        assertTrue(AndroidHost.runUntil(10000) { backend.requestLog().any { "mobile-status" in it } })
        URL(url).readText()
        val challenge = Uri.parse(url).getQueryParameter("challenge")
        val code = JSONObject(URL("$APP/api/auth/mobile-status?challenge=$challenge").readText()).getString("code")
        backend.failRequests("/api/auth/mobile-status", 1000) // only the link can bring the code now
        link("zalnoria://auth?code=$code")
        assertEquals("u1", pageAnswers(OK))
        AndroidHost.run(3000)
        assertEquals(1, exchanges())
    }

    @Test
    fun linkErrorsReachPageAndMalformedCodesDoNothing() {
        link("zalnoria://auth?code=${"AB".repeat(32)}")
        link("$APP/api/auth/mobile-bounce?code=abc123")
        // Neither is exchanged nor reaches the page.
        assertFalse(AndroidHost.runUntil(5000) { exchanges() > 0 || RecordingWebView.scripts.any { "Auth" in it } })
        link("zalnoria://auth?error=Sign-in%20cancelled")
        AndroidHost.run(100)
        link("$APP/api/auth/mobile-bounce?error=Access%20denied")
        AndroidHost.run(100)
        assertEquals(listOf("\"Sign-in cancelled\"", "\"Access denied\""), errors())
    }

    @Test
    fun mfaChallengeReachesPage() {
        backend.setBrowserUser("{\"id\":\"u2\",\"name\":\"Guarded\"}", true)
        signIn()
        assertTrue(AndroidHost.runUntil(20000) { RecordingWebView.hook("__zalnoriaMobileMfaChallenge").isNotEmpty() })
        val mfa = JSONObject(RecordingWebView.hook("__zalnoriaMobileMfaChallenge").single())
        assertTrue(mfa.getBoolean("mfaRequired") && mfa.getString("challengeToken").isNotEmpty())
        assertTrue(scripts("__zalnoriaApplyNativeUser").isEmpty())
    }

    @Test
    fun pendingChallengeSurvivesRecreationAndResumePollsIt() {
        auth.startGoogleLogin()
        val url = browserUrl()
        controller.recreate()
        URL(url).readText()
        assertEquals("u1", pageAnswers(OK))
    }

    @Test
    fun rejectedExchangeShowsServerErrorAndEndsChallenge() {
        auth.startGoogleLogin()
        val url = browserUrl()
        link("$APP/api/auth/mobile-bounce?code=${"ab".repeat(32)}")
        assertTrue(AndroidHost.runUntil(20000) { errors().isNotEmpty() })
        assertEquals(REJECTED, ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("\"$REJECTED\""), errors())
        // Signing in afterwards and coming back to the app finds no challenge left to poll.
        URL(url).readText()
        controller.pause().resume()
        AndroidHost.run(5000)
        assertEquals(1, exchanges())
        assertTrue(scripts("__zalnoriaApplyNativeUser").isEmpty())
    }

    @Test
    fun codeExchangedOnceIsNotExchangedAgain() {
        signIn()
        assertEquals("u1", pageAnswers(OK))
        // Back in the app the stand-in still reports the challenge ready with the same code.
        controller.pause().resume()
        AndroidHost.run(5000)
        assertEquals(1, exchanges())
        assertTrue(errors().isEmpty())
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun readyStatusWithoutLowercaseHexCodeStaysPending() {
        // The status answers ready with an upper-case code until the stand-in's own answer returns.
        val server = System.getProperties()["com.zalnoria.stubs.StandInBackend.server"] as HttpServer
        val asked = AtomicInteger()
        server.createContext("/api/auth/mobile-status") { ex ->
            val body = "{\"status\":\"ready\",\"code\":\"${"AB".repeat(32)}\"}".toByteArray()
            asked.incrementAndGet()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        try {
            signIn()
            assertTrue(AndroidHost.runUntil(20000) { asked.get() >= 3 })
            assertEquals(0, exchanges())
        } finally {
            server.removeContext("/api/auth/mobile-status")
        }
        assertEquals("u1", pageAnswers(OK))
    }

    @Test
    fun userThePageRefusesIsRetriedThenPageReloadedOnce() {
        shadowOf(activity.webView()).performSuccessfulPageLoadClientCallbacks()
        fun pageLoads() = scripts("__zalnoriaSetOnline").size
        signIn()
        repeat(9) { pageAnswers("\"wait\"") } // the first try and 8 retries 300 ms apart
        assertTrue(AndroidHost.runUntil(5000) { pageLoads() == 1 })
        assertEquals("$APP/new", shadowOf(activity.webView()).lastLoadedUrl)
        repeat(9) { pageAnswers("\"wait\"") } // the reloaded page gets the user again
        AndroidHost.run(3000)
        assertEquals(18, scripts("__zalnoriaApplyNativeUser").size)
        assertEquals(1, pageLoads())
    }
}

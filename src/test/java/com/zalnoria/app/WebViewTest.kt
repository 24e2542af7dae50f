/* The WebView's own jobs on MainActivity, the test playing the WebView through its clients. */
package com.zalnoria.app

import android.Manifest.permission.*
import android.app.Activity.RESULT_OK
import android.content.*
import android.content.Intent.*
import android.content.pm.PackageInfo
import android.net.NetworkCapabilities.*
import android.net.*
import android.util.Base64
import android.view.*
import android.webkit.*
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebChromeClient.FileChooserParams.*
import com.zalnoria.app.MainActivity.*
import com.zalnoria.stubs.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import java.io.File

/**
 * Starts MainActivity and then calls its WebViewClient, WebChromeClient, bridges, back dispatcher
 * and network callbacks directly. Each test checks the visible layers, the loaded URL, started
 * activities, toasts or stored preferences.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WebViewTest {
    private lateinit var backend: StandInBackend
    /**
     * Robolectric's application, whose shadow grants and denies permissions.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!
    private val home = "https://musicapp.example/new"
    private val apk = "https://api.musicapp.example/api/download/musicapp.apk"
    /**
     * Arbitrary image bytes, compared byte for byte after they pass through the share bridge.
     */
    private val png = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
    /**
     * The form in which the page hands images to shareImage.
     */
    private val pngData = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)

    @Before
    fun setUp() {
        backend = AndroidHost.prepare()
        RecordingWebView.scripts.clear()
        // Granted up front so that launch makes no permission request; the permission test denies
        // it later to see the request.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        // This static flag is set by the back test and outlives the activity, so it is reset for
        // later tests.
        ZalnoriaMediaService.isActivePlaying = false
        // Shuts down the host after each test.
        AndroidHost.shutdown()
    }

    private fun start(): MainActivity = AndroidHost.launch().get()
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Children of the WebView's parent: 0 is the WebView, 1 the splash and 2 the offline player.
     */
    private fun MainActivity.layer(i: Int) = (webView().parent as ViewGroup).getChildAt(i)
    private fun MainActivity.client() = shadowOf(webView()).webViewClient
    /** Visible: WebView, splash, offline player. */
    private fun MainActivity.shown() = (0..2).map { layer(it).visibility == View.VISIBLE }
    /**
     * Reads the splash's private isDarkTheme field by reflection, so renaming that field breaks
     * this helper.
     */
    private fun MainActivity.splashDark() = layer(1).let { v -> v.javaClass.getDeclaredField("isDarkTheme").apply { isAccessible = true }.getBoolean(v) }
    /**
     * The first view in the offline player layer matched by findViewsWithText, or null when there
     * is none.
     */
    private fun MainActivity.playerText(text: String) = ArrayList<View>().also { layer(2).findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()
    /**
     * Sends the start and finish events a real page load would send, in that order.
     */
    private fun MainActivity.finishPage(url: String) = client().run { onPageStarted(webView(), url, null); onPageFinished(webView(), url) }
    /**
     * Subresource failures are simulated by passing mainFrame false.
     */
    private fun MainActivity.fail(url: String, mainFrame: Boolean = true) = client().onReceivedError(webView(), req(url, mainFrame), lookupError)
    private fun Intent.stream() = getParcelableExtra(EXTRA_STREAM, Uri::class.java)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Removes and returns the next started activity, or null when none was started.
     */
    private fun MainActivity.next() = shadowOf(this).nextStartedActivity
    private fun MainActivity.awaitStarted(): Intent {
        // Waits for activities started from background work, such as sharing and login, before
        // taking the next one.
        AndroidHost.runUntil(10_000) { shadowOf(this).peekNextStartedActivity() != null }
        return next()
    }

    /**
     * Every request is a GET with a user gesture, no headers and no redirect; only the URL and the
     * main-frame flag vary.
     */
    private fun req(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false; override fun hasGesture() = true
        override fun getMethod() = "GET"; override fun getRequestHeaders() = mapOf<String, String>()
    }

    private val lookupError = object : WebResourceError() { override fun getErrorCode() = -2; override fun getDescription() = "offline" }

    /**
     * Chooser parameters with the given mode and accept types; nothing else is read by the code
     * under test.
     */
    private class Chooser(val m: Int, vararg val types: String) : FileChooserParams() {
        override fun getMode() = m
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false; override fun createIntent() = Intent()
        override fun getTitle() = null; override fun getFilenameHint() = null
    }

    /** Robolectric's network starts unvalidated: offline. */
    private fun goOnline() = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        // Both capabilities together make the active network count as online.
        shadowOf(it).addCapability(NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NET_CAPABILITY_VALIDATED)
    })

    /** An app taking a PNG by the action (not by resolve infos: guava-android clash). */
    private fun install(pkg: String, action: String) = shadowOf(app.packageManager).run {
        // Installs the package and an activity filtering for the action with image/png, so the
        // share code can find a target by its action.
        installPackage(PackageInfo().apply { packageName = pkg })
        val share = ComponentName(pkg, "$pkg.Share").also { addActivityIfNotPresent(it) }
        addIntentFilterForActivity(share, IntentFilter(action, "image/png").apply { addCategory(CATEGORY_DEFAULT) })
    }

    @Test
    fun startUsesThemeSavedBySetUiThemeAndClearsCacheOnce() = with(start()) {
        val web = shadowOf(webView())
        assertEquals(home, web.lastLoadedUrl)
        for (name in listOf("NativeAudio", "NativeAuth", "Offline", "Share", "App")) assertNotNull(web.getJavascriptInterface("Zalnoria$name"))
        assertTrue(web.wasClearCacheCalled() && web.didClearCacheIncludeDiskFiles())
        assertTrue(splashDark())
        // setUiTheme recolours the splash at once; at the next start "system" follows night mode.
        for ((given, mode, dark) in listOf(Triple(" Light ", "+night", false), Triple("system", "+night", true), Triple("system", "+notnight", false))) {
            RuntimeEnvironment.setQualifiers(mode)
            bridge<NativeAudioJsBridge>("ZalnoriaNativeAudio").setUiTheme(given)
            if (given != "system") assertEquals(dark, splashDark())
            val again = start()
            // The given theme and qualifier label the failing case.
            assertEquals(given + mode, listOf(dark, false), listOf(again.splashDark(), shadowOf(again.webView()).wasClearCacheCalled()))
        }
    }

    @Test
    fun mainFrameErrorShowsOfflinePlayerUntilRetry() = with(start()) {
        val web = shadowOf(webView())
        fail("$home.css", mainFrame = false)
        assertEquals(listOf(true, true, false), shown())
        fail(home)
        assertEquals("about:blank", web.lastLoadedUrl)
        client().onPageFinished(webView(), home)
        assertEquals(listOf(false, false, true), shown())
        val retry = playerText("Retry online")!!
        retry.performClick()
        assertEquals(listOf("No internet connection yet.", "about:blank"), listOf(toast(), web.lastLoadedUrl))
        goOnline()
        retry.performClick()
        assertEquals(home, web.lastLoadedUrl)
        assertEquals(listOf(true, true, false), shown())
        finishPage(home)
        assertTrue(AndroidHost.runUntil(3000) { shown() == listOf(true, false, false) })
        assertEquals(listOf("true"), RecordingWebView.hook("__zalnoriaSetOnline"))
        // A failure after a page was ready leaves it loaded.
        fail("https://www.musicapp.example/library")
        assertEquals(home, web.lastLoadedUrl)
        assertEquals(listOf(false, false, true), shown())
    }

    @Test
    fun bundledPagesComeFromAssets() = with(start()) {
        val page = assets.open("www/index.html").readBytes()
        val get = { url: String -> client().shouldInterceptRequest(webView(), req(url)) }
        // No library page: index.html.
        for (path in listOf("", "/", "/library/", "/library")) get("https://www.musicapp.example$path")!!.run {
            assertEquals(listOf("text/html", "utf-8"), listOf(mimeType, encoding))
            assertEquals(mapOf("X-Content-Type-Options" to "nosniff", "Cache-Control" to "no-cache"), responseHeaders)
            assertArrayEquals(page, data.readBytes())
        }
        for (path in listOf("/a/b.css", "/api/tracks", "/x/../library"))
            assertNull(path, get("https://musicapp.example$path"))
        assertNull(get("https://api.musicapp.example/") ?: get("http://musicapp.example/"))
    }

    @Test
    fun navigationKeepsAppOriginsAndSendsOthersOut() = with(start()) {
        val nav = { url: String -> client().shouldOverrideUrlLoading(webView(), req(url)) }
        for (url in listOf("https://musicapp.example", "https://www.musicapp.example/a", "https://musicapp-mirror.example/x")) assertFalse(url, nav(url))
        for (url in listOf("intent://x", "tel:123")) assertTrue(url, nav(url))
        assertNull(next())
        for ((url, action) in listOf("https://musicapp.example.evil.example/x" to ACTION_VIEW, "mailto:a@musicapp.example" to ACTION_SENDTO)) {
            assertTrue(nav(url))
            assertEquals(listOf(action, url), next().run { listOf(this.action, dataString) })
        }
        for (origin in listOf("https://musicapp.example", "https://www.musicapp.example")) {
            assertTrue(nav("$origin/api/auth/google?next=x"))
            // The auth path on either origin opens outside the app with mobile=1 and a
            // 64-character hex challenge appended.
            awaitStarted().dataString!!.let { assertTrue(it, it.matches(Regex("\\Q$origin/api/auth/google?next=x&mobile=1&challenge=\\E[0-9a-f]{64}"))) }
        }
    }

    @Test
    fun shareImageGoesToTargetAppOrChooser() = with(start()) {
        val share = bridge<NativeShareJsBridge>("ZalnoriaShare")
        val uri = { name: String -> Uri.parse("content://com.zalnoria.app.fileprovider/shared/$name") }
        install("com.whatsapp.w4b", ACTION_SEND)
        // The padded, mixed-case target name still matches the installed package; "my card" is
        // saved as my_card.png under cache/shared.
        share.shareImage(pngData, "my card", "Share", "Listen", " WhatsApp ")
        awaitStarted().run { assertEquals(listOf(ACTION_SEND, "com.whatsapp.w4b", "Listen", uri("my_card.png")), listOf(action, `package`, getStringExtra(EXTRA_TEXT), stream())) }
        assertArrayEquals(png, File(cacheDir, "shared/my_card.png").readBytes())
        install("com.instagram.android", "com.instagram.share.ADD_TO_STORY")
        share.shareImage(pngData, "story.png", "", "", "instagram_story")
        awaitStarted().run { assertEquals(listOf("com.instagram.share.ADD_TO_STORY", uri("story.png")), listOf(action, data)) }
        // No Discord installed.
        share.shareImage(pngData, "card", "Share card", "", "discord")
        awaitStarted().run {
            assertEquals(listOf(ACTION_CHOOSER, "Share card"), listOf(action, getCharSequenceExtra(EXTRA_TITLE)))
            assertEquals(uri("card.png"), getParcelableExtra(EXTRA_INTENT, Intent::class.java)!!.stream())
        }
        share.shareImage("data:image/png;base64,A", "bad", "", "", "")
        assertTrue(AndroidHost.runUntil(10_000) { toast() == "Could not share card." })
    }

    @Test
    fun appVersionAndUpdateDownload() = with(start()) {
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).apply { versionName = "3.4.5"; longVersionCode = 77 }
        val appBridge = bridge<NativeAppJsBridge>("ZalnoriaApp")
        assertEquals("""{"versionName":"3.4.5","versionCode":77}""", appBridge.getAppVersionJson())
        for ((given, opened) in listOf("$apk?v=2.11" to "$apk?v=2.11", "$apk?v=abc" to apk, "https://evil.example/musicapp.apk" to apk)) {
            appBridge.downloadUpdate(given)
            assertEquals(given, listOf(ACTION_VIEW, opened), next().run { listOf(action, dataString) })
        }
    }

    @Test
    fun fileChooserOpensPickerAndHandsBackPicks() = with(start()) {
        val s = shadowOf(this)
        val answers = mutableListOf<List<Uri>?>()
        val choose = { c: Chooser -> assertTrue(shadowOf(webView()).webChromeClient.onShowFileChooser(webView(), { answers.add(it?.toList()) }, c)) }
        val picker = { type: String, multiple: Boolean ->
            s.nextStartedActivityForResult.intent.also {
                assertEquals(listOf(ACTION_GET_CONTENT, type, multiple), listOf(it.action, it.type, it.getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false)))
            }
        }
        val (u1, u2) = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        choose(Chooser(MODE_OPEN, "audio/*", "image/png"))
        picker("image/*", false)
        // A new chooser answers the pending one with null; audio asks for the permission first.
        choose(Chooser(MODE_OPEN, "audio/mpeg"))
        assertArrayEquals(arrayOf(READ_MEDIA_AUDIO), s.lastRequestedPermission.requestedPermissions)
        // Answers the activity started during the permission step with RESULT_OK and no data.
        s.receiveResult(s.nextStartedActivityForResult.intent, RESULT_OK, null)
        // Result code 0 is a cancel, so that chooser receives null.
        s.receiveResult(picker("audio/*", false), 0, null)
        shadowOf(app).grantPermissions(READ_MEDIA_AUDIO)
        choose(Chooser(MODE_OPEN_MULTIPLE, "audio/*"))
        s.receiveResult(picker("audio/*", true), RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", u1).apply { addItem(ClipData.Item(u2)) } })
        assertEquals(listOf(null, null, listOf(u1, u2)), answers)
    }

    @Test
    fun backGoesToPageBackgroundHistoryThenCloses() = with(start()) {
        val web = shadowOf(webView()).apply { setCanGoBack(true) }
        val back = { answer: String, playing: Boolean ->
            ZalnoriaMediaService.isActivePlaying = playing
            onBackPressedDispatcher.onBackPressed()
            web.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            listOf(shadowOf(this).isTaskMovedToBack, web.goBackInvocations, isFinishing)
        }
        assertEquals(listOf(false, 0, false), back("true", true))
        assertEquals(listOf(true, 0, false), back("false", true))
        assertEquals(listOf(true, 1, false), back("null", false))
        web.setCanGoBack(false)
        assertEquals(listOf(true, 1, true), back("false", false))
        RecordingWebView.scripts.clear() // where the system only moved the task back, the page is asked again
        onBackPressedDispatcher.onBackPressed()
        assertTrue(RecordingWebView.scripts.any { "__zalnoriaHandleBackPress" in it })
    }

    @Test
    fun networkBackAndNotificationPermission() = with(start()) {
        assertNull(shadowOf(this).lastRequestedPermission)
        fail(home)
        assertNotNull(playerText("You are offline"))
        // Picks the callback whose class is declared inside MainActivity.
        shadowOf(cm).networkCallbacks.single { it.javaClass.name.startsWith(MainActivity::class.java.name) }.onAvailable(cm.activeNetwork!!)
        assertEquals(1, RecordingWebView.hook("__zalnoriaOnNetworkBack").size)
        assertNotNull(playerText("Network is back"))
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(start()).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun bridgesIgnoreOtherOrigins() = with(start()) {
        val offline = bridge<NativeOfflineJsBridge>("ZalnoriaOffline")
        val appBridge = bridge<NativeAppJsBridge>("ZalnoriaApp")
        val track = backend.addTrack("w7", "Song", "Artist", "Album", 1.0, wavFile(cacheDir, "w7.wav", 1.0), null)
        // Saved on the app's page first, so the list has something to withhold.
        finishPage(home)
        offline.downloadTrackJson(track)
        assertTrue(AndroidHost.runUntil(10_000) { offline.getOfflineTracksJson().contains("w7") })
        // Clears the request log, so the later check sees only requests made from the foreign
        // pages.
        backend.reset()
        for (url in listOf("https://evil.example/new", "https://musicapp.example.evil.example/new")) {
            // The second URL only starts with an app host name, and it must still be treated as
            // foreign.
            webView().loadUrl(url)
            finishPage(url)
            bridge<NativeAudioJsBridge>("ZalnoriaNativeAudio").run {
                playTrackJson(track); play(); pause(); togglePlay(); seekTo(1); setVolume(0.5f)
                setQueueJson("[$track]"); setPlaybackOptionsJson("{}"); setEffectsJson("{}"); setUiTheme("light")
            }
            bridge<NativeAuthJsBridge>("ZalnoriaNativeAuth").run { startGoogleLogin(); startGoogleVerifyAge() }
            offline.run { downloadTrackJson(track); removeOfflineTrack("w7") }
            bridge<NativeShareJsBridge>("ZalnoriaShare").shareImage(pngData, "x", "", "", "")
            appBridge.downloadUpdate(apk)
            assertEquals(listOf("[]", "{}"), listOf(offline.getOfflineTracksJson(), appBridge.getAppVersionJson()))
        }
        assertNull(shadowOf(app).nextStartedService)
        AndroidHost.run(500)
        assertNull(next())
        assertTrue(backend.requestLog().none { "w7" in it })
        assertNull(prefs("zalnoria_auth").getString("zalnoria_ui_theme", null) ?: prefs("zalnoria_app").getString("active_auth_challenge", null))
        assertFalse(File(cacheDir, "shared").exists())
        assertEquals(listOf("w7"), OfflineVault.getSavedTrackIds(this))
    }
}

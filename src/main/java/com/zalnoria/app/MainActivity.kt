/*
 * Hosts the web UI in a full-screen WebView and links it to native playback, offline tracks,
 * browser sign-in, image sharing and update downloads. onCreate stacks the WebView, a splash
 * overlay and an offline player, configures the WebView and its clients, registers five JavaScript
 * bridges and loads the start page; a main-frame load failure swaps in the offline player until
 * retryOnlineMode reloads. Bridge calls hop to the main thread, check the current origin and
 * become service intents through dispatchMediaService. Sign-in creates a verifier and challenge,
 * opens the browser and polls until a code is exchanged; the resulting user, code or error waits
 * in pending fields that flushPendingMobileAuth keeps retrying into the page. Native-to-page
 * messages are evaluateJavascript calls to optional window.__zalnoria functions, each guarded so a
 * missing hook does nothing.
 */
package com.zalnoria.app

import android.Manifest
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.content.ContextCompat
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Sign-in state lives in fields and is mirrored into shared preferences, so a pending challenge
 * survives the activity or process being recreated while the browser is in front.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * A URL is allowed when it equals one of these origins or starts with an origin plus "/",
         * so a longer host that merely shares the prefix does not match.
         */
        internal const val APP_ORIGIN = "https://musicapp.example"
        private const val FALLBACK_ORIGIN = "https://www.musicapp.example"
        private const val SECONDARY_FALLBACK_ORIGIN = "https://musicapp-mirror.example"
        /**
         * Preference keys in "zalnoria_app" for the pending sign-in pair; read in onCreate and
         * onResume, and cleared once sign-in ends with a user, an MFA challenge or an error.
         */
        private const val PREF_AUTH_CHALLENGE = "active_auth_challenge"
        private const val PREF_AUTH_VERIFIER = "active_auth_verifier"
        /**
         * Kept in the separate "zalnoria_auth" preferences; holds "light", "system" or "dark" as
         * written by the page through setUiTheme.
         */
        private const val PREF_UI_THEME = "zalnoria_ui_theme"
        /** Browser sign-in: the challenge's status and the code exchange, beside /api/auth/google. */
        private const val AUTH_STATUS_PATH = "/api/auth/mobile-status"
        private const val AUTH_EXCHANGE_PATH = "/api/auth/mobile-exchange"
        /**
         * Used by openUpdateDownload whenever the page-supplied URL does not match its pattern.
         */
        private const val APK_DOWNLOAD_URL = "https://api.musicapp.example/api/download/musicapp.apk"
        /** Bump when WebView disk cache must be invalidated (forces fresh page JS/CSS). */
        private const val WEB_CACHE_VERSION = 36

        /** The notification permission's result is not acted on. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun onNotificationPermissionResult(granted: Boolean) {
        }
    }

    private lateinit var webView: WebView
    /**
     * Set by hideSplash on the first successful page finish and never reset; it decides whether a
     * load failure blanks the WebView and whether retryOnlineMode shows the splash again.
     */
    private var initialPageReady = false
    /**
     * While true, onPageFinished returns early, so a failed main-frame load never reveals the
     * WebView; cleared when a real page starts loading or on retry.
     */
    private var mainFrameLoadFailed = false
    /**
     * Written on the main thread by onPageStarted and onPageFinished and read by
     * getOfflineTracksJson on the JavaScript bridge thread, hence volatile; true only while the
     * latest navigation's URL passes isAllowedWebViewUrl.
     */
    @Volatile
    private var isCommittedPageTrusted = false
    private lateinit var splashOverlay: ZalnoriaSplashView
    private lateinit var offlinePlayerView: OfflinePlayerView
    /**
     * Held so onDestroy can unregister the same callback instance.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    internal val authHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Created in onStart and released in onStop, so a controller connection exists only while the
     * activity is visible.
     */
    private var mediaControllerFuture: ListenableFuture<MediaController>? = null
    /**
     * The WebView's pending file-chooser answer; each picker result delivers it once and clears
     * it, and onShowFileChooser answers any leftover one with null before storing a new one.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * In-memory copy of the pending sign-in pair; a poll loop stops as soon as activeAuthChallenge
     * no longer equals the challenge it was started for.
     */
    private var activeAuthChallenge: String? = null
    private var activeAuthVerifier: String? = null
    /**
     * Serialises pollAuthChallengeOnce so the periodic loop and the onResume check never run a
     * status check and exchange at the same time.
     */
    private val authPollMutex = Mutex()
    /** Debounce duplicate in-flight or successful exchanges for the same mobile auth code. */
    private val inFlightAuthCodes = HashSet<String>()
    /**
     * Codes whose exchange reported success stay here for the activity's lifetime and are skipped
     * on every later attempt; inFlightAuthCodes only blocks a code until its exchange returns.
     */
    private val exchangedAuthCodes = HashSet<String>()
    /**
     * The running poll loop; replaced on every new sign-in and cancelled when a code arrives by
     * link or the activity is destroyed.
     */
    private var authPollJob: Job? = null

    /** Auth result waiting to be applied once the page is ready. */
    private var pendingMobileAuthCode: String? = null
    /**
     * An error waiting to be shown by the page hook; cleared when the hook accepts it or after the
     * retry limit.
     */
    private var pendingMobileAuthError: String? = null
    /** User JSON from the native auth exchange, applied to the page. */
    private var pendingNativeUserJson: String? = null
    /**
     * Counts 300 ms retries of applying pendingNativeUserJson; reset on success, on new user data
     * and before the single reload.
     */
    private var pendingUserApplyAttempts: Int = 0
    /** Set once the page has been reloaded because the user could not be applied. */
    private var didReloadForAuth: Boolean = false
    /**
     * The same retry count, kept for pendingMobileAuthError.
     */
    private var pendingErrorApplyAttempts: Int = 0
    /**
     * Remembers single or multiple selection across the audio permission prompt; null means no
     * picker is waiting on that prompt.
     */
    private var pendingAudioPickerMultiple: Boolean? = null

    /**
     * An empty selection is passed to the WebView as null rather than an empty array, the same
     * answer as a cancelled chooser.
     */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents(), MainActivityCallback(this, 0)::onActivityResult
    )

    fun onFilesPicked(uris: List<Uri>) {
        fileUploadCallback?.onReceiveValue(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
        fileUploadCallback = null
    }

    private val singleFilePickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent(), MainActivityCallback(this, 1)::onActivityResult
    )

    fun onFilePicked(uri: Uri?) {
        fileUploadCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        fileUploadCallback = null
    }

    /**
     * The result is not acted on; the request exists only so the system can show its prompt.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(), SubtitleCallback()::onActivityResult
    )

    /**
     * Opens the picker that onShowFileChooser put off, whatever the permission result, using the
     * mode stored in pendingAudioPickerMultiple.
     */
    private val mediaAudioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(), MainActivityCallback(this, 2)::onActivityResult
    )

    @Suppress("UNUSED_PARAMETER")
    fun onAudioPermissionResult(granted: Boolean) {
        val multiple = pendingAudioPickerMultiple
        pendingAudioPickerMultiple = null
        // Null means this prompt was not raised on behalf of a file chooser.
        if (multiple == null) return
        try {
            if (multiple) filePickerLauncher.launch("audio/*") else singleFilePickerLauncher.launch("audio/*")
        } catch (_: Throwable) {
            fileUploadCallback = null
        }
    }

    private fun isAllowedWebViewUrl(url: String): Boolean {
        return url.startsWith("$APP_ORIGIN/") || url == APP_ORIGIN ||
            url.startsWith("$FALLBACK_ORIGIN/") || url == FALLBACK_ORIGIN ||
            url.startsWith("$SECONDARY_FALLBACK_ORIGIN/") || url == SECONDARY_FALLBACK_ORIGIN
    }

    /**
     * Setup order matters: the WebView's settings, bridges and clients are in place before the
     * first loadUrl, and handleIncomingIntent runs last because it loads into or posts work onto
     * the configured WebView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hardware volume keys change music volume while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Opt out of edge-to-edge: the OS will not draw content behind the system bars,
        // so the WebView is never covered by the status bar or navigation/gesture bar.
        window.let { w ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowCompat.setDecorFitsSystemWindows(w, true)
            } else {
                @Suppress("DEPRECATION")
                w.decorView.systemUiVisibility =
                    w.decorView.systemUiVisibility and
                        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN).inv()
            }
        }
        window.statusBarColor = Color.parseColor("#0A0A0C")
        window.navigationBarColor = Color.parseColor("#0A0A0C")
        // Light system bar icons on the dark bars.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        // Prompts only on Android 13 and later, where posting notifications needs a runtime grant.
        requestMediaNotificationPermissionIfNeeded()

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0A0A0C"))
        }
        webView = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#0A0A0C"))
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
        }
        // Drop stale JS/CSS cache when WEB_CACHE_VERSION changes
        val prefs = getSharedPreferences("zalnoria_app", MODE_PRIVATE)
        // A fresh install reads the default 0 and so also clears once; clearCache(true) removes
        // disk files as well as memory.
        if (prefs.getInt("web_cache_ver", 0) != WEB_CACHE_VERSION) {
            webView.clearCache(true)
            prefs.edit().putInt("web_cache_ver", WEB_CACHE_VERSION).apply()
        }
        // The cookie store is flushed to disk after each page finish, after a user is applied,
        // before playback and downloads start, and on pause.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Lets the page start audio or video without a tap.
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            @Suppress("DEPRECATION")
            textZoom = 100
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            allowFileAccess = false
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // The installed version name is appended to the user agent, so every request from the
            // WebView carries it.
            val installedVersionName = getInstalledVersionPair().first
            userAgentString = "$userAgentString ZalnoriaAndroid/$installedVersionName"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
        }
        // Each name becomes a window object for pages in this WebView; every bridge method checks
        // the current origin itself before acting, through isTrustedJsOrigin or the
        // isCommittedPageTrusted flag.
        webView.addJavascriptInterface(NativeAudioJsBridge(), "ZalnoriaNativeAudio")
        webView.addJavascriptInterface(NativeAuthJsBridge(), "ZalnoriaNativeAuth")
        webView.addJavascriptInterface(NativeOfflineJsBridge(), "ZalnoriaOffline")
        webView.addJavascriptInterface(NativeShareJsBridge(), "ZalnoriaShare")
        webView.addJavascriptInterface(NativeAppJsBridge(), "ZalnoriaApp")

        // The splash opens in the theme the page last saved through setUiTheme.
        splashOverlay = ZalnoriaSplashView(this, resolveInitialDarkTheme())
        // Hidden until a main-frame load fails; its controls talk to the media service and the
        // offline vault directly, without the web page.
        offlinePlayerView = OfflinePlayerView(
            context = this,
            onPlayQueue = { list, index -> playOfflineQueue(list, index) },
            onToggle = { dispatchMediaService("com.zalnoria.app.TOGGLE") },
            onNext = { dispatchMediaService("com.zalnoria.app.NEXT") },
            onPrev = { dispatchMediaService("com.zalnoria.app.PREV") },
            onSeek = { pos ->
                dispatchMediaService("com.zalnoria.app.SEEK") {
                    putExtra(ZalnoriaMediaService.EXTRA_POSITION, pos)
                }
            },
            onRemoveTrack = { id ->
                OfflineVault.removeTrack(this, id)
                pushOfflineStateToWeb()
            },
            onRetryOnline = { retryOnlineMode() },
        ).apply { visibility = View.GONE }
        // Refreshes the page's offline lists as soon as a download begins, not only when it ends.
        OfflineVault.onDownloadStarted = { pushOfflineStateToWeb() }
        webView.webChromeClient = object : WebChromeClient() {
            // Returns true when the chooser is handled, now or after the permission prompt; the
            // selection reaches the page through fileUploadCallback.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // Answers any earlier chooser with null before replacing it, so that callback is
                // not lost without a reply.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback

                val acceptTypes = fileChooserParams?.acceptTypes?.toList().orEmpty()
                val mimeType = when {
                    acceptTypes.any { it.startsWith("image/", ignoreCase = true) } -> "image/*"
                    acceptTypes.any { it.startsWith("audio/", ignoreCase = true) } -> "audio/*"
                    else -> "*/*"
                }
                val allowMultiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE

                // Audio picks need media read permission (READ_MEDIA_AUDIO on Android 13 and
                // later, READ_EXTERNAL_STORAGE before); without it the picker is deferred to
                // mediaAudioPermissionLauncher.
                if (mimeType == "audio/*") {
                    val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Manifest.permission.READ_MEDIA_AUDIO
                    } else {
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    }
                    if (ContextCompat.checkSelfPermission(this@MainActivity, perm) != PackageManager.PERMISSION_GRANTED) {
                        pendingAudioPickerMultiple = allowMultiple
                        mediaAudioPermissionLauncher.launch(perm)
                        // Returning true keeps the chooser pending while the prompt shows.
                        return true
                    }
                }

                // If a launcher throws, fileUploadCallback is cleared and false tells the WebView
                // the chooser was not shown.
                return try {
                    if (allowMultiple) {
                        filePickerLauncher.launch(mimeType)
                    } else {
                        singleFilePickerLauncher.launch(mimeType)
                    }
                    true
                } catch (_: Throwable) {
                    fileUploadCallback = null
                    false
                }
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures switch to the offline player; sub-resource errors are ignored.
                if (request != null && request.isForMainFrame) {
                    // Blocks onPageFinished from revealing anything until a real page starts
                    // loading again.
                    mainFrameLoadFailed = true
                    view?.stopLoading()
                    // Before any page has loaded, the WebView is blanked so its error page is not
                    // left behind; after that the last good page stays loaded under the player.
                    if (!initialPageReady) view?.loadUrl("about:blank")
                    showOfflinePlayer()
                }
            }

            // Called on a WebView background thread for every request; null lets the network
            // handle it. Only https requests to the two app hosts are considered: artwork paths
            // may come from the offline cache, other /api/ and /.well-known/ paths always go to
            // the network, and any other path is served from bundled assets when a matching file
            // exists.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?,
            ): WebResourceResponse? {
                val uri = request?.url ?: return null
                if (!uri.scheme.equals("https", ignoreCase = true)) return null
                val host = uri.host?.lowercase() ?: return null
                if (host != "musicapp.example" && host != "www.musicapp.example") return null

                // A URI without a path is treated as the root.
                val path = uri.path ?: "/"

                // Reject traversal-like paths, then serve cached artwork from the offline vault when present.
                if (path.contains("..") || path.contains('\\') || path.contains('\u0000')) return null
                if (path.startsWith("/api/artwork/") || path.startsWith("/api/art/")) {
                    val stream = OfflineVault.openCachedArtworkForApiPath(this@MainActivity, path)
                    if (stream != null) {
                        val headers = mapOf(
                            "X-Content-Type-Options" to "nosniff",
                            "Cache-Control" to "public, max-age=31536000, immutable",
                        )
                        // Cached art is always labelled image/jpeg and given a one-year immutable
                        // cache lifetime; when nothing is cached the request falls through to the
                        // network.
                        return WebResourceResponse("image/jpeg", null, 200, "OK", headers, stream)
                    }
                    return null
                }

                if (path.startsWith("/api/") || path.startsWith("/.well-known/")) return null
                return serveBundledAsset(path)
            }

            // Recomputed at every navigation start, so the flag drops to false as soon as a
            // navigation leaves the allowed origins, before the new page finishes.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                isCommittedPageTrusted = url != null && isAllowedWebViewUrl(url)
                // about:blank, loaded after a failure, must not clear the failure flag, or its
                // finish would show the blank WebView.
                if (!url.isNullOrBlank() && url != "about:blank") {
                    mainFrameLoadFailed = false
                }
            }

            // On a successful real page: record the origin, persist cookies, show the WebView,
            // hide player and splash, tell the page whether the device is online, and deliver any
            // auth result that was waiting for the page.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (mainFrameLoadFailed) return
                // about:blank is loaded mid-failure — never reveal the web layer or flush state for it.
                if (url.isNullOrBlank() || url == "about:blank") return
                isCommittedPageTrusted = isAllowedWebViewUrl(url)
                CookieManager.getInstance().flush()
                webView.visibility = View.VISIBLE
                offlinePlayerView.visibility = View.GONE
                hideSplash()
                val online = isNetworkConnected()
                // The hook is optional; a page that lacks it ignores the call.
                view?.evaluateJavascript(
                    "window.__zalnoriaSetOnline && window.__zalnoriaSetOnline($online);",
                    null
                )
                // Runs after every successful page finish, so results queued before the page
                // existed, or before the reload in handleUserApplyResult, are delivered here.
                flushPendingMobileAuth()
            }

            // Returning false keeps a navigation in the WebView, true cancels it. Sign-in start
            // URLs go to the browser flow, allowed origins stay, other https links open in an
            // outside app, mailto links open a mail composer, and every other scheme is dropped.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A request without a URL is cancelled.
                val raw = request?.url?.toString() ?: return true
                if (raw.startsWith("$APP_ORIGIN/api/auth/google") ||
                    raw.startsWith("$FALLBACK_ORIGIN/api/auth/google")
                ) {
                    // Google sign-in opens in a Custom Tab instead of the WebView.
                    launchGoogleOAuth(raw)
                    return true
                }
                if (isAllowedWebViewUrl(raw)) return false
                if (raw.startsWith("https://")) {
                    try {
                        // If no app can handle the link, the exception is swallowed and the
                        // navigation is still cancelled.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(raw)))
                    } catch (_: Throwable) {
                    }
                } else if (raw.startsWith("mailto:", ignoreCase = true)) {
                    try {
                        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(raw)))
                    } catch (_: Throwable) {
                    }
                }
                return true
            }
        }

        // Add order sets drawing order: the splash covers the WebView and the offline player sits
        // on top of both.
        root.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        root.addView(splashOverlay)
        root.addView(offlinePlayerView)
        setContentView(root)
        // runOnUiThread moves the WebView call to the main thread whichever thread the service
        // calls from. stateJson is inserted as a raw JavaScript literal, while session actions are
        // quoted with JSONObject.quote.
        ZalnoriaMediaService.onPlaybackUpdate = { stateJson ->
            runOnUiThread {
                webView.evaluateJavascript(
                    "window.__zalnoriaNativePlaybackUpdate && window.__zalnoriaNativePlaybackUpdate($stateJson);",
                    null
                )
            }
        }
        ZalnoriaMediaService.onSessionAction = { action ->
            runOnUiThread {
                webView.evaluateJavascript(
                    "window.__zalnoriaNativeSessionAction && window.__zalnoriaNativeSessionAction(${JSONObject.quote(action)});",
                    null
                )
            }
        }
        // Back goes, in order: from the offline player, to background while playing or finish;
        // otherwise to the page's own handler, then to background while playing, then WebView
        // history, then the default behaviour.
        onBackPressedDispatcher.addCallback(
            this,
            object : androidx.activity.OnBackPressedCallback(enabled = true) {
                override fun handleOnBackPressed() {
                    if (this@MainActivity::offlinePlayerView.isInitialized &&
                        offlinePlayerView.visibility == View.VISIBLE
                    ) {
                        if (ZalnoriaMediaService.isActivePlaying) {
                            // While audio plays, move to the background instead of finishing.
                            moveTaskToBack(true)
                        } else {
                            finish()
                        }
                        return
                    }
                    if (!this@MainActivity::webView.isInitialized) {
                        finish()
                        return
                    }
                    // evaluateJavascript reports the result in JSON form, so only a literal true
                    // counts as handled; a missing hook returns false.
                    webView.evaluateJavascript(
                        "(function(){ return window.__zalnoriaHandleBackPress ? window.__zalnoriaHandleBackPress() : false; })()"
                    ) { result ->
                        if (result == "true") return@evaluateJavascript
                        // While audio plays, move to the background instead of navigating back.
                        if (ZalnoriaMediaService.isActivePlaying) {
                            moveTaskToBack(true)
                        } else if (webView.canGoBack()) {
                            webView.goBack()
                        } else {
                            // Disabling this callback before dispatching again lets the next
                            // handler, normally finishing the activity, run instead of re-entering
                            // here; it is enabled again for when the activity stays, as a root
                            // activity moved to the background does.
                            isEnabled = false
                            onBackPressedDispatcher.onBackPressed()
                            isEnabled = true
                        }
                    }
                }
            }
        )

        // Restores a challenge left pending by an earlier process so onResume can go on polling
        // it.
        val restoredAuth = getStoredAuthChallenge()
        activeAuthChallenge = restoredAuth.first
        activeAuthVerifier = restoredAuth.second
        registerConnectivityWatcher()
        webView.loadUrl("$APP_ORIGIN/new")
        // A link that launched the activity is handled here; later ones arrive through
        // onNewIntent.
        intent?.let { handleIncomingIntent(it) }
    }

    /**
     * Every command carries the service's IPC token extra. Play commands, and toggle, next or
     * previous while nothing is playing, use startForegroundService, since these can begin
     * playback; all others use startService. Example: TOGGLE while isActivePlaying is true uses
     * startService, the same while paused uses startForegroundService; SEEK always uses
     * startService.
     */
    private fun dispatchMediaService(action: String, configure: Intent.() -> Unit = {}) {
        val intent = Intent(this, ZalnoriaMediaService::class.java).apply {
            this.action = action
            putExtra("extra_ipc_token", ZalnoriaMediaService.IPC_TOKEN)
            configure()
        }
        val needsForeground = action == "com.zalnoria.app.PLAY_TRACK" ||
            action == "com.zalnoria.app.PLAY" ||
            !ZalnoriaMediaService.isActivePlaying &&
            (action == "com.zalnoria.app.TOGGLE" ||
                action == "com.zalnoria.app.NEXT" ||
                action == "com.zalnoria.app.PREV")
        if (needsForeground) ContextCompat.startForegroundService(this, intent) else startService(intent)
    }

    private fun requestMediaNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * A missing or unknown value gives dark. "system" follows the current night mode, and since
     * only UI_MODE_NIGHT_NO counts as light, an undefined mode also gives dark.
     */
    private fun resolveInitialDarkTheme(): Boolean {
        val saved = getSharedPreferences("zalnoria_auth", MODE_PRIVATE)
            .getString(PREF_UI_THEME, "dark")
            .orEmpty()
        return when (saved) {
            "light" -> false
            "system" -> {
                val mode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                mode != Configuration.UI_MODE_NIGHT_NO
            }
            else -> true
        }
    }

    /**
     * Marks the first page as ready even when the splash is already hidden. The fade ends in
     * resetSplashOverlay, which restores the scale; alpha stays at 0 until retryOnlineMode sets it
     * back.
     */
    fun hideSplash() {
        initialPageReady = true
        offlinePlayerView.visibility = View.GONE
        val overlay = splashOverlay
        if (overlay.visibility == View.VISIBLE) {
            // Fades out while growing slightly over 220 ms.
            overlay.animate()
                .alpha(0f)
                .scaleX(1.045f)
                .scaleY(1.045f)
                .setDuration(220)
                .withEndAction { resetSplashOverlay() }
                .start()
        }
    }

    /**
     * The initialisation checks allow calls before onCreate has created every view.
     */
    fun showOfflinePlayer() {
        if (::webView.isInitialized) {
            webView.visibility = View.GONE
        }
        if (::splashOverlay.isInitialized) {
            splashOverlay.apply {
                stopAnimation()
                visibility = View.GONE
            }
        }
        if (::offlinePlayerView.isInitialized) {
            offlinePlayerView.apply {
                refreshTracks()
                // The player shows whether a validated network is present right now.
                setNetworkBackOnline(isNetworkConnected())
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * With no validated network, stays on the offline player and shows a toast. Otherwise clears
     * the failure flag and reloads the start page; the splash returns only if no page has loaded
     * yet, because afterwards the WebView still holds the last page.
     */
    fun retryOnlineMode() {
        if (!isNetworkConnected()) {
            Toast.makeText(this, "No internet connection yet.", Toast.LENGTH_SHORT).show()
            offlinePlayerView.setNetworkBackOnline(false)
            return
        }
        mainFrameLoadFailed = false
        offlinePlayerView.visibility = View.GONE
        if (!initialPageReady) {
            splashOverlay.apply {
                scaleX = 1f
                scaleY = 1f
                alpha = 1f
                visibility = View.VISIBLE
                startAnimation()
            }
        }
        webView.visibility = View.VISIBLE
        webView.loadUrl("$APP_ORIGIN/new")
    }

    /**
     * Sends saved and downloading track IDs, plus an error when non-blank, as a JavaScript object
     * literal, e.g. {"trackIds":["t1"],"downloadingIds":[]}. It is called from the main thread and
     * from download coroutines on the IO dispatcher, so the JavaScript call is posted to the
     * WebView's thread.
     */
    fun pushOfflineStateToWeb(error: String? = null) {
        if (!::webView.isInitialized) return
        val trackIds = JSONArray(OfflineVault.getSavedTrackIds(this))
        val downloading = JSONArray(OfflineVault.getDownloadingIds())
        val payload = JSONObject().apply {
            put("trackIds", trackIds)
            put("downloadingIds", downloading)
            if (!error.isNullOrBlank()) put("error", error)
        }.toString()
        webView.post {
            webView.evaluateJavascript(
                "window.__zalnoriaOfflineUpdate && window.__zalnoriaOfflineUpdate($payload);",
                null
            )
        }
    }

    /**
     * Only onAvailable is handled: the page and offline player hear when a default network
     * appears, while going offline is noticed through main-frame load errors.
     */
    private fun registerConnectivityWatcher() {
        try {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = runOnUiThread(MainActivityRunnable(this@MainActivity, 12))
            }
            networkCallback = callback
            cm.registerDefaultNetworkCallback(callback)
        } catch (_: Throwable) {
            // Watcher is best-effort.
        }
    }

    /** Hands a snapshot to the page the same way the service's updates reach it. */
    fun applyPlaybackSnapshot(snapshot: PlaybackSnapshot) {
        ZalnoriaMediaService.onPlaybackUpdate?.invoke(snapshot.toJson())
    }

    /** Tells the page and the offline player that a network is back, or that it is gone. */
    fun onNetworkChanged(online: Boolean) {
        if (online) {
            webView.evaluateJavascript(
                "window.__zalnoriaOnNetworkBack && window.__zalnoriaOnNetworkBack();",
                null
            )
        }
        offlinePlayerView.setNetworkBackOnline(online)
    }

    /**
     * A network counts only with both INTERNET and VALIDATED, so a connected network that has not
     * passed the system's connectivity check reads as offline. Without a ConnectivityManager it
     * assumes online.
     */
    private fun isNetworkConnected(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return true
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Leaves the overlay hidden at normal scale, ready for retryOnlineMode.
     */
    private fun resetSplashOverlay() {
        splashOverlay.apply {
            stopAnimation()
            visibility = View.GONE
            scaleX = 1f
            scaleY = 1f
        }
    }

    /**
     * Checks the URL the WebView currently reports against the allowed origins; with nothing
     * loaded the URL is null and the check fails.
     */
    private fun isTrustedJsOrigin(): Boolean {
        val url = webView.url ?: return false
        return isAllowedWebViewUrl(url)
    }

    /**
     * Starts Google sign-in in a Custom Tab with a one-time challenge.
     * The verifier stays on the device and the challenge is polled until sign-in completes.
     */
    private fun launchGoogleOAuth(baseUrl: String) {
        // 32 random bytes become a 64-character lowercase hex verifier, and the challenge is the
        // SHA-256 hex of that text; only the challenge is put in the URL.
        val verifierBytes = ByteArray(32)
        SecureRandom().nextBytes(verifierBytes)
        val verifierHex = verifierBytes.joinToString("") { "%02x".format(it) }
        val challenge = sha256Hex(verifierHex)

        activeAuthChallenge = challenge
        activeAuthVerifier = verifierHex
        // Persisted at once so the pair survives the process being killed while the browser is in
        // front.
        setStoredAuthChallenge(challenge, verifierHex)

        // Query flags are added only when absent. A base already ending in "?mobile=1" gains
        // "&challenge=<hex>"; a base with no query gains "?mobile=1&challenge=<hex>".
        var url = baseUrl
        val sep = if (url.contains("?")) "&" else "?"
        if (!url.contains("mobile=1")) url = "$url${sep}mobile=1"
        if (!url.contains("challenge=")) url = "$url${if (url.contains("?")) "&" else "?"}challenge=$challenge"

        // Continues in a coroutine because the challenge is written on the IO dispatcher before
        // the browser opens.
        lifecycleScope.launch {
            openChallengeInBrowser(challenge, verifierHex, url)
        }
    }

    /**
     * Order: store the challenge, start polling, then open the browser, so a poll loop is already
     * running when the user comes back.
     */
    private suspend fun openChallengeInBrowser(challenge: String, verifierHex: String, url: String) {
        withContext(Dispatchers.IO) {
            storeChallengeBeforeBrowser(challenge)
        }
        startAuthChallengePolling(challenge, verifierHex)
        try {
            // Use Chrome for the Custom Tab when it is installed; otherwise the default handler opens it.
            val tab = CustomTabsIntent.Builder()
                .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                .setToolbarColor(Color.parseColor("#0A0A0C"))
                .setNavigationBarColor(Color.parseColor("#0A0A0C"))
                .setUrlBarHidingEnabled(true)
                .setShowTitle(true)
                .build()
            tab.intent.apply {
                // getPackageInfo throws when the package is missing, which leaves the intent
                // unpinned for the system to resolve.
                val hasChrome = try { packageManager.getPackageInfo("com.android.chrome", 0); true } catch (_: Throwable) { false }
                if (hasChrome) setPackage("com.android.chrome")
                data = Uri.parse(url)
                startActivity(this, tab.startAnimationBundle)
            }
        } catch (_: Throwable) {
            // Last resort: hand off to whatever default browser exists.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {}
        }
    }

    /**
     * Passing no verifier keeps the one already stored by launchGoogleOAuth, because
     * setStoredAuthChallenge writes the verifier only when one is given.
     */
    private fun storeChallengeBeforeBrowser(challenge: String) {
        setStoredAuthChallenge(challenge)
    }

    /**
     * Up to 95 checks 2 s apart, about 190 s in all. A loop ends early when cancelled, when a
     * newer challenge replaces this one, or when a check reports completion; starting a new loop
     * cancels the previous one.
     */
    private fun startAuthChallengePolling(challenge: String, verifierHex: String) {
        authPollJob?.cancel()
        authPollJob = lifecycleScope.launch {
            repeat(95) {
                if (!isActive) return@launch
                if (activeAuthChallenge != challenge) return@launch
                if (pollAuthChallengeOnce(challenge, verifierHex)) return@launch
                delay(2_000)
            }
        }
    }

    /**
     * Returns true when polling should stop: the challenge was replaced, a code was exchanged, or
     * an error was reported. A "ready" status whose code is not 64 lowercase hex characters counts
     * as still pending.
     */
    private suspend fun pollAuthChallengeOnce(challenge: String, verifierHex: String): Boolean {
        authPollMutex.withLock {
            if (activeAuthChallenge != challenge) return true
            val (status, code, error) = withContext(Dispatchers.IO) {
                fetchAuthChallengeStatus(challenge, verifierHex)
            }
            if (status == "ready" && !code.isNullOrEmpty() && Pattern.compile("^[a-f0-9]{64}$").matcher(code).matches()) {
                // NonCancellable keeps a cancel of the poll job, for example from
                // flushPendingMobileAuth, from stopping the exchange halfway and leaving the code
                // stuck in inFlightAuthCodes. The code doubles as its own dedupe key.
                withContext(NonCancellable) {
                    completeNativeAuthExchange(code, verifierHex, code)
                }
                return true
            }
            if (status == "error" && !error.isNullOrEmpty()) {
                // A reported error ends the challenge, clears its stored copy and queues the
                // message for the page.
                activeAuthChallenge = null
                activeAuthVerifier = null
                setStoredAuthChallenge(null)
                pendingMobileAuthError = error
                pendingErrorApplyAttempts = 0
                flushPendingMobileAuth()
                return true
            }
            return false
        }
    }

    /**
     * Returns (status, code, error). pollAuthChallengeOnce acts on "ready" with a code or "error"
     * with a message and treats any other status as pending.
     */
    private fun fetchAuthChallengeStatus(
        challenge: String,
        verifierHex: String,
    ): Triple<String, String?, String?> = try {
        val url = "$APP_ORIGIN$AUTH_STATUS_PATH".toHttpUrl().newBuilder().addQueryParameter("challenge", challenge).build()
        authHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val json = JSONObject(response.body?.string().orEmpty())
            Triple(json.optString("status", "pending"), json.optString("code").ifEmpty { null }, json.optString("error").ifEmpty { null })
        }
    } catch (_: Throwable) {
        // An unreachable or unreadable status counts as pending, so the next poll asks again.
        Triple("pending", null, null)
    }

    /**
     * Its four fields are read by completeNativeAuthExchange, in order, as user JSON, MFA
     * challenge, error message and success flag.
     */
    private suspend fun exchangeNativeAuth(code: String, verifierHex: String?): AuthExchangeResult =
        completeNativeAuthExchange(
            endpointPath = AUTH_EXCHANGE_PATH,
            payloadJson = JSONObject().put("code", code).put("verifier", verifierHex.orEmpty()).toString(),
        )

    /**
     * Exchanges a mobile auth code and applies the resulting user, MFA challenge or error to the page.
     */
    private suspend fun completeNativeAuthExchange(
        code: String,
        verifierHex: String?,
        dedupeCode: String? = null,
    ) {
        // With a dedupe key, returns at once if the code already succeeded or is still being
        // exchanged; add() both checks and claims it in one step. Link-delivered codes pass no key
        // and are not deduplicated.
        if (dedupeCode != null && (exchangedAuthCodes.contains(dedupeCode) || !inFlightAuthCodes.add(dedupeCode))) {
            return
        }
        val (userJson, mfaChallenge, errorMessage, responseHandled) =
            withContext(Dispatchers.IO) { exchangeNativeAuth(code, verifierHex) }
        // Back from the IO dispatcher, the rest runs on the caller's dispatcher, the main thread
        // for lifecycleScope, so WebView and Toast calls are made there. An exchange that got no
        // answer, or a 5xx one, releases the key so the same code can be tried again.
        if (dedupeCode != null) {
            inFlightAuthCodes.remove(dedupeCode)
            if (responseHandled) exchangedAuthCodes.add(dedupeCode)
        }
        // Priority: an MFA challenge beats user data, which beats an error; when none is set,
        // nothing changes and the challenge stays pending. Each outcome ends the sign-in challenge
        // and clears its stored copy.
        if (mfaChallenge != null) {
            activeAuthChallenge = null
            activeAuthVerifier = null
            setStoredAuthChallenge(null)
            pendingMobileAuthCode = null
            pendingMobileAuthError = null
            if (::webView.isInitialized) {
                // The MFA challenge is inserted as a raw JavaScript expression and delivered once,
                // without the retry used for user data.
                webView.post {
                    webView.evaluateJavascript(
                        "window.__zalnoriaMobileMfaChallenge && window.__zalnoriaMobileMfaChallenge($mfaChallenge);",
                        null
                    )
                }
            }
        } else if (userJson != null) {
            activeAuthChallenge = null
            activeAuthVerifier = null
            setStoredAuthChallenge(null)
            // The user JSON waits in pendingNativeUserJson until the page hook accepts it.
            pendingNativeUserJson = userJson
            pendingUserApplyAttempts = 0
            pendingMobileAuthCode = null
            pendingMobileAuthError = null
            flushPendingMobileAuth()
        } else if (errorMessage != null) {
            activeAuthChallenge = null
            activeAuthVerifier = null
            setStoredAuthChallenge(null)
            pendingMobileAuthError = errorMessage
            pendingErrorApplyAttempts = 0
            flushPendingMobileAuth()
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Hashes the UTF-8 bytes of the string; each byte prints as two lowercase hex digits, giving
     * 64 characters.
     */
    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Handles three kinds of link: the custom-scheme auth callback and the https bounce-page app
     * link, both carrying a 64-hex code or an error, and other https links on the app hosts, which
     * load in the WebView unless their path is under /api/auth/. Anything else is ignored.
     */
    private fun handleIncomingIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == "zalnoria" && data.host == "auth") {
            // Custom-scheme auth callback.
            val code = data.getQueryParameter("code")?.trim()
            val errorMessage = data.getQueryParameter("error")?.trim()
            // A valid code wins over an error in the same link; a malformed code with no error
            // does nothing.
            if (!code.isNullOrEmpty() && Pattern.compile("^[a-f0-9]{64}$").matcher(code).matches()) {
                pendingMobileAuthCode = code
                pendingMobileAuthError = null
                // Defer the flush to the WebView's message queue.
                webView.post { flushPendingMobileAuth() }
            } else if (!errorMessage.isNullOrEmpty()) {
                pendingMobileAuthError = errorMessage
                pendingMobileAuthCode = null
                webView.post { flushPendingMobileAuth() }
            }
            return
        }
        val dataStr = data.toString()
        if (data.scheme == "https" &&
            (data.host == "musicapp.example" || data.host == "www.musicapp.example")
        ) {
            if (data.path == "/api/auth/mobile-bounce") {
                // App link for the auth bounce page.
                val bounceCode = data.getQueryParameter("code")?.trim()
                val bounceError = data.getQueryParameter("error")?.trim()
                // Same checks as the custom-scheme callback; the flush runs after work already
                // queued on the WebView.
                if (!bounceCode.isNullOrEmpty() && Pattern.compile("^[a-f0-9]{64}$").matcher(bounceCode).matches()) {
                    pendingMobileAuthCode = bounceCode
                    webView.post { flushPendingMobileAuth() }
                    return
                }
                if (!bounceError.isNullOrEmpty()) {
                    pendingMobileAuthError = bounceError
                    webView.post { flushPendingMobileAuth() }
                    return
                }
                return
            }
            val path = data.path ?: ""
            // Auth paths are never loaded into the WebView here; other links must also pass
            // isAllowedWebViewUrl.
            if (!path.startsWith("/api/auth/") && isAllowedWebViewUrl(dataStr)) {
                webView.loadUrl(dataStr)
            }
        }
    }

    /**
     * Delivers at most one kind per call, in the order user JSON, code, error. A code is consumed
     * at once and exchanged natively, and the poll loop is cancelled because the code already
     * arrived by link. User JSON and errors stay pending until the page hook confirms, with
     * retries in the two handlers below.
     */
    fun flushPendingMobileAuth() {
        val userJson = pendingNativeUserJson
        val code = pendingMobileAuthCode
        val error = pendingMobileAuthError
        if (userJson != null && ::webView.isInitialized) {
            // The hook returns truthy when it accepted the user; "wait" covers both a missing hook
            // and a refusal. userJson is inserted as a raw JavaScript literal.
            webView.evaluateJavascript(
                "(function(){ if (window.__zalnoriaApplyNativeUser) { return window.__zalnoriaApplyNativeUser($userJson) ? 'ok' : 'wait'; } return 'wait'; })()",
                StringCallbackAdapter(this, 0)
            )
            return
        }
        if (code != null && ::webView.isInitialized) {
            pendingMobileAuthCode = null
            // Falls back to the stored verifier when the process was recreated between opening the
            // browser and receiving the link.
            val verifierHex = activeAuthVerifier ?: getStoredAuthChallenge().second
            authPollJob?.cancel()
            lifecycleScope.launch {
                completeNativeAuthExchange(code, verifierHex)
            }
            return
        }
        if (error != null && ::webView.isInitialized) {
            webView.evaluateJavascript(
                "(function(){ if (window.__zalnoriaMobileAuthError) { window.__zalnoriaMobileAuthError(${JSONObject.quote(error)}); return 'ok'; } return 'wait'; })()",
                StringCallbackAdapter(this, 1)
            )
        }
    }

    /**
     * evaluateJavascript returns strings JSON-quoted, hence the comparison with "\"ok\"". A miss
     * retries up to 8 times 300 ms apart, about 2.4 s; then the start page is reloaded once and
     * onPageFinished flushes again with a fresh count; a miss after that drops the user JSON.
     */
    fun handleUserApplyResult(result: String?) {
        if (result == "\"ok\"") {
            pendingNativeUserJson = null
            pendingUserApplyAttempts = 0
            didReloadForAuth = false
            CookieManager.getInstance().flush()
            return
        }
        if (pendingUserApplyAttempts < 8) {
            pendingUserApplyAttempts++
            webView.postDelayed({ flushPendingMobileAuth() }, 300)
        } else if (!didReloadForAuth) {
            didReloadForAuth = true
            pendingUserApplyAttempts = 0
            CookieManager.getInstance().flush()
            webView.loadUrl("$APP_ORIGIN/new")
        } else {
            pendingNativeUserJson = null
            pendingUserApplyAttempts = 0
            didReloadForAuth = false
        }
    }

    /**
     * Same quoting and 8 × 300 ms retry as for user data, but with no reload: after the last miss
     * the error is dropped.
     */
    fun handleAuthErrorApplyResult(result: String?) {
        if (result == "\"ok\"") {
            pendingMobileAuthError = null
            pendingErrorApplyAttempts = 0
            return
        }
        if (pendingErrorApplyAttempts < 8) {
            pendingErrorApplyAttempts++
            webView.postDelayed({ flushPendingMobileAuth() }, 300)
        } else {
            pendingMobileAuthError = null
            pendingErrorApplyAttempts = 0
        }
    }

    /**
     * JS bridge for native playback. Calls are posted to the main thread and ignored
     * unless the current page is trusted.
     */
    @Suppress("unused")
    inner class NativeAudioJsBridge {
        /**
         * Bridge methods are called on a WebView background thread; each hops to the main thread
         * before the origin check and the service command.
         */
        @JavascriptInterface
        fun setQueueJson(json: String) {
            runOnUiThread(BridgeRunnable(this@MainActivity, json, 2))
        }

        @JavascriptInterface
        fun setPlaybackOptionsJson(json: String) {
            runOnUiThread(BridgeRunnable(this@MainActivity, json, 1))
        }

        @JavascriptInterface
        fun playTrackJson(json: String) {
            runOnUiThread(BridgeRunnable(this@MainActivity, json, 0))
        }

        @JavascriptInterface
        fun play() {
            runOnUiThread(MainActivityRunnable(this@MainActivity, 1))
        }

        @JavascriptInterface
        fun pause() {
            runOnUiThread(MainActivityRunnable(this@MainActivity, 0))
        }

        @JavascriptInterface
        fun togglePlay() {
            runOnUiThread { runTogglePlay() }
        }

        /**
         * The position is passed through unchanged, in milliseconds.
         */
        @JavascriptInterface
        fun seekTo(positionMs: Long) {
            runOnUiThread {
                if (!isTrustedJsOrigin()) return@runOnUiThread
                dispatchMediaService("com.zalnoria.app.SEEK") {
                    putExtra(ZalnoriaMediaService.EXTRA_POSITION, positionMs)
                }
            }
        }

        @JavascriptInterface
        fun setVolume(volume: Float) {
            runOnUiThread {
                if (!isTrustedJsOrigin()) return@runOnUiThread
                dispatchMediaService("com.zalnoria.app.SET_VOLUME") {
                    putExtra(ZalnoriaMediaService.EXTRA_VOLUME, volume)
                }
            }
        }

        @JavascriptInterface
        fun setEffectsJson(json: String) {
            runOnUiThread(BridgeRunnable(this@MainActivity, json, 3))
        }

        @JavascriptInterface
        fun setUiTheme(mode: String) {
            runOnUiThread { applyUiTheme(mode) }
        }

        /**
         * Unknown values, such as "auto" or an empty string, are stored as "dark". The splash
         * updates at once, and resolveInitialDarkTheme reads the same value at the next launch.
         */
        private fun applyUiTheme(rawMode: String) {
            if (!isTrustedJsOrigin()) return
            val mode = rawMode.trim().lowercase()
            val value = when (mode) {
                "light" -> "light"
                "system" -> "system"
                else -> "dark"
            }
            getSharedPreferences("zalnoria_auth", MODE_PRIVATE)
                .edit()
                .putString(PREF_UI_THEME, value)
                .apply()
            if (this@MainActivity::splashOverlay.isInitialized) {
                splashOverlay.setDarkTheme(resolveInitialDarkTheme())
            }
        }

        fun applyEffects(json: String) {
            if (!isTrustedJsOrigin()) return
            dispatchMediaService("com.zalnoria.app.SET_EFFECTS") {
                putExtra("extra_json", json)
            }
        }

        private fun applyPlaybackOptions(json: String) {
            if (!isTrustedJsOrigin()) return
            dispatchMediaService("com.zalnoria.app.SET_OPTIONS") {
                putExtra("extra_json", json)
            }
        }

        fun runSetQueue(json: String) {
            if (!isTrustedJsOrigin()) return
            dispatchMediaService("com.zalnoria.app.SET_QUEUE") {
                putExtra("extra_json", json)
            }
        }

        /**
         * Pass-through; the origin check happens in applyPlaybackOptions.
         */
        fun runSetPlaybackOptions(json: String) {
            applyPlaybackOptions(json)
        }

        /**
         * Cookies are flushed before the service is asked to start the track.
         */
        fun runPlayTrack(json: String) {
            if (!isTrustedJsOrigin()) return
            CookieManager.getInstance().flush()
            dispatchMediaService("com.zalnoria.app.PLAY_TRACK") {
                putExtra("extra_json", json)
            }
        }

        fun runPlay() {
            if (!isTrustedJsOrigin()) return
            dispatchMediaService("com.zalnoria.app.PLAY")
        }

        fun runPause() {
            if (!isTrustedJsOrigin()) return
            dispatchMediaService("com.zalnoria.app.PAUSE")
        }

        private fun runTogglePlay() {
            if (!isTrustedJsOrigin()) return
            dispatchMediaService("com.zalnoria.app.TOGGLE")
        }
    }

    /**
     * Lets the page start the browser sign-in flows; both methods hop to the main thread and check
     * the current origin first.
     */
    @Suppress("unused")
    inner class NativeAuthJsBridge {
        @JavascriptInterface
        fun startGoogleLogin() {
            runOnUiThread(MainActivityRunnable(this@MainActivity, 3))
        }

        @JavascriptInterface
        fun startGoogleVerifyAge() {
            runOnUiThread { startGoogleVerifyAgeIfTrusted() }
        }

        fun startGoogleLoginIfTrusted() {
            if (!isTrustedJsOrigin()) return
            startInAppGoogleSignIn()
        }

        /**
         * Same browser flow as login with an extra verifyAge flag; launchGoogleOAuth adds the
         * challenge.
         */
        private fun startGoogleVerifyAgeIfTrusted() {
            if (!isTrustedJsOrigin()) return
            launchGoogleOAuth("$APP_ORIGIN/api/auth/google?mobile=1&verifyAge=1")
        }
    }

    /** Starts Google sign-in in a Custom Tab. */
    private fun startInAppGoogleSignIn() {
        launchGoogleOAuth("$APP_ORIGIN/api/auth/google?mobile=1")
    }

    /** JS bridge for the installed app version and update downloads. */
    @Suppress("unused")
    inner class NativeAppJsBridge {
        /**
         * Answers synchronously with a JSON string such as {"versionName":"x","versionCode":n}, or
         * "{}" when the origin check fails.
         */
        @JavascriptInterface
        @Throws(JSONException::class)
        fun getAppVersionJson(): String {
            if (!isTrustedJsOrigin()) return "{}"
            val (name, code) = getInstalledVersionPair()
            return JSONObject().apply {
                put("versionName", name)
                put("versionCode", code)
            }.toString()
        }

        @JavascriptInterface
        fun downloadUpdate(rawUrl: String) {
            runOnUiThread(BridgeRunnable(this@MainActivity, rawUrl, 10))
        }

        /**
         * Only the exact APK URL, optionally followed by "?v=" and dot-separated digits such as
         * "?v=2.11", is opened as given; anything else, including "?v=abc", is replaced with
         * APK_DOWNLOAD_URL. If no app can open it, a toast is shown.
         */
        fun openUpdateDownload(url: String) {
            if (!isTrustedJsOrigin()) return
            val trimmed = url.trim()
            val safe = if (trimmed.matches(Regex("^https://api\\.musicapp\\.example/api/download/musicapp\\.apk(?:\\?v=\\d+(?:\\.\\d+)*)?$"))) {
                trimmed
            } else {
                APK_DOWNLOAD_URL
            }
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(safe)))
            } catch (_: Throwable) {
                Toast.makeText(
                    this@MainActivity,
                    "Open https://musicapp.example in your browser to download the update.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Page access to offline tracks; downloads run on the IO dispatcher and every change is pushed
     * back through pushOfflineStateToWeb.
     */
    @Suppress("unused")
    inner class NativeOfflineJsBridge {
        @JavascriptInterface
        fun downloadTrackJson(json: String) {
            runOnUiThread(BridgeRunnable(this@MainActivity, json, 5))
        }

        @JavascriptInterface
        fun removeOfflineTrack(trackId: String) {
            runOnUiThread(BridgeRunnable(this@MainActivity, trackId, 6))
        }

        /**
         * Runs on the bridge thread and returns synchronously, so it reads the volatile flag set
         * by the page callbacks instead of querying the WebView; "[]" is returned when the flag is
         * false.
         */
        @JavascriptInterface
        fun getOfflineTracksJson(): String {
            if (!isCommittedPageTrusted) return "[]"
            return OfflineVault.getTracksJson(this@MainActivity)
        }

        /**
         * The vault's error message, if any, is pushed to the page; success pushes the updated lists
         * without one.
         */
        fun startTrackDownload(json: String) {
            if (!isTrustedJsOrigin()) return
            CookieManager.getInstance().flush()
            lifecycleScope.launch(Dispatchers.IO) { downloadTrackAndPush(json) }
        }

        fun removeTrackIfTrusted(trackId: String) {
            if (!isTrustedJsOrigin()) return
            OfflineVault.removeTrack(this@MainActivity, trackId)
            pushOfflineStateToWeb()
        }
    }

    /** Best-effort targeted share — opens the chosen app directly. */
    @Suppress("unused")
    inner class NativeShareJsBridge {
        /**
         * The share itself is shareImageCard's: a size cap, a safe file name under cache/shared,
         * old files cleared, and a toast when it fails.
         */
        @JavascriptInterface
        fun shareImage(
            base64DataUrl: String,
            fileName: String,
            title: String,
            shareText: String,
            targetApp: String,
        ) {
            runOnUiThread {
                if (!isTrustedJsOrigin()) return@runOnUiThread
                lifecycleScope.launch(Dispatchers.IO) {
                    shareImageCard(this@NativeShareJsBridge, base64DataUrl, fileName, title, shareText, targetApp)
                }
            }
        }

        /**
         * Returns true only when an intent was started; false sends shareImage to the generic
         * chooser. Unknown targets return false at once, and a missing package makes
         * getPackageInfo throw, skipping that app.
         */
        internal fun launchTargetedShare(uri: Uri, shareText: String, target: String): Boolean {
            val pm = packageManager
            when (target) {
                "instagram_story" -> {
                    try {
                        pm.getPackageInfo("com.instagram.android", 0)
                        // Grant Instagram read permission on the URI before sending so
                        // its ContentProvider can actually open the file.
                        grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

                        // Primary: Instagram's "Add to Story" intent action.
                        val storyIntent = Intent("com.instagram.share.ADD_TO_STORY").apply {
                            setDataAndType(uri, "image/png")
                            putExtra("interactive_asset_uri", uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // resolveActivity returns null when no installed activity handles the
                        // intent, so the direct send is tried next.
                        if (storyIntent.resolveActivity(pm) != null) {
                            startActivity(storyIntent)
                            return true
                        }

                        // Fallback: send directly to com.instagram.android via ACTION_SEND.
                        val directIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "image/png"
                            setPackage("com.instagram.android")
                            putExtra(Intent.EXTRA_STREAM, uri)
                            if (shareText.isNotBlank()) putExtra(Intent.EXTRA_TEXT, shareText)
                            clipData = ClipData.newRawUri("Music Card", uri)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        if (directIntent.resolveActivity(pm) != null) {
                            startActivity(directIntent)
                            return true
                        }
                    } catch (_: Throwable) {}
                    return false
                }
                "discord", "whatsapp" -> {
                    // For "whatsapp" two packages are tried in order, and the first that is
                    // installed and resolves wins.
                    val packages = when (target) {
                        "whatsapp" -> listOf("com.whatsapp", "com.whatsapp.w4b")
                        "discord" -> listOf("com.discord")
                        else -> emptyList()
                    }
                    for (pkg in packages) {
                        try {
                            pm.getPackageInfo(pkg, 0)
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "image/png"
                                setPackage(pkg)
                                putExtra(Intent.EXTRA_STREAM, uri)
                                if (shareText.isNotBlank()) putExtra(Intent.EXTRA_TEXT, shareText)
                                clipData = ClipData.newRawUri("Music Card", uri)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            if (intent.resolveActivity(pm) != null) {
                                startActivity(intent)
                                return true
                            }
                        } catch (_: Throwable) { /* Try next package. */ }
                    }
                    return false
                }
            }
            return false
        }
    }

    /**
     * API 33 and later use the PackageInfoFlags overload, and longVersionCode is read from API 28.
     * A blank version name, or any exception, falls back to fixed defaults.
     */
    private fun getInstalledVersionPair(): Pair<String, Long> = try {
        @Suppress("DEPRECATION")
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            packageManager.getPackageInfo(packageName, 0)
        }
        @Suppress("DEPRECATION")
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()
        val versionName = packageInfo.versionName?.takeIf { it.isNotBlank() } ?: "2.10.1"
        versionName to code
    } catch (_: Throwable) {
        "2.10.1" to 31L
    }

    /**
     * Track JSON for the media service: the stream points at the rxoffline scheme with the track
     * ID, artwork at the local file when one exists (else an empty string), with autoplay on and
     * resume at 0 ms.
     */
    private fun offlineItemToJson(item: OfflineTrackItem): JSONObject = JSONObject().apply {
        put("id", item.id)
        put("title", item.title)
        put("artist", item.artist)
        put("album", item.album)
        put("duration", item.durationSec)
        put("streamUrl", "rxoffline://${item.id}")
        put("artworkUrl", item.artPath?.let { "file://$it" }.orEmpty())
        put("origin", APP_ORIGIN)
        put("autoPlay", true)
        put("resumeAtMs", 0L)
    }

    /**
     * Plays list[index] and queues the tracks after it, then those before it. Example: four tracks
     * and index 2 play track 2 and queue 3, 0, 1. An empty list or an out-of-range index does
     * nothing. PLAY_TRACK is sent before SET_QUEUE.
     */
    private fun playOfflineQueue(list: List<OfflineTrackItem>, index: Int) {
        if (list.isEmpty() || index !in list.indices) return
        val track = list[index]
        val queue = JSONArray()
        for (i in (index + 1) until list.size) {
            queue.put(offlineItemToJson(list[i]))
        }
        for (i in 0 until index) {
            queue.put(offlineItemToJson(list[i]))
        }
        dispatchMediaService("com.zalnoria.app.PLAY_TRACK") {
            putExtra("extra_json", offlineItemToJson(track).toString())
        }
        dispatchMediaService("com.zalnoria.app.SET_QUEUE") {
            putExtra("extra_json", queue.toString())
        }
    }

    /**
     * Blank stored values read as null, so each half is either a real value or null.
     */
    private fun getStoredAuthChallenge(): Pair<String?, String?> {
        val sp = getSharedPreferences("zalnoria_app", MODE_PRIVATE)
        return sp.getString(PREF_AUTH_CHALLENGE, null)?.takeIf { it.isNotBlank() } to
            sp.getString(PREF_AUTH_VERIFIER, null)?.takeIf { it.isNotBlank() }
    }

    /**
     * A non-blank challenge is written, with the verifier only if one is given, keeping any stored
     * verifier otherwise; a null or blank challenge removes both keys. apply() writes
     * asynchronously.
     */
    private fun setStoredAuthChallenge(challenge: String?, verifierHex: String? = null) {
        getSharedPreferences("zalnoria_app", MODE_PRIVATE)
            .edit()
            .apply {
                if (!challenge.isNullOrBlank()) {
                    putString(PREF_AUTH_CHALLENGE, challenge)
                    if (!verifierHex.isNullOrBlank()) {
                        putString(PREF_AUTH_VERIFIER, verifierHex)
                    }
                } else {
                    remove(PREF_AUTH_CHALLENGE)
                    remove(PREF_AUTH_VERIFIER)
                }
            }
            .apply()
    }

    /**
     * setIntent makes later reads of intent return this link rather than the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * Building the controller connects to the media service's session; the future is released in
     * onStop.
     */
    override fun onStart() {
        super.onStart()
        try {
            val token = SessionToken(
                this,
                ComponentName(this, ZalnoriaMediaService::class.java)
            )
            mediaControllerFuture = MediaController.Builder(this, token).buildAsync()
        } catch (_: Throwable) {
            // Controller connection is best-effort.
        }
    }

    /**
     * Persists session cookies whenever the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
    }

    /**
     * Resumes polling for a pending sign-in challenge when the activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        // Prefers the in-memory pair and falls back to storage. One check runs at once on return
        // to the foreground; the periodic loop restarts only if it is no longer running.
        val restored = getStoredAuthChallenge()
        val challenge = activeAuthChallenge ?: restored.first
        val verifier = activeAuthVerifier ?: restored.second
        if (challenge.isNullOrEmpty() || verifier.isNullOrEmpty()) return
        activeAuthChallenge = challenge
        activeAuthVerifier = verifier
        lifecycleScope.launch {
            val finishedNow = pollAuthChallengeOnce(challenge, verifier)
            if (!finishedNow) {
                val jobIsAlive = authPollJob?.isActive == true
                if (!jobIsAlive) {
                    startAuthChallengePolling(challenge, verifier)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        mediaControllerFuture?.let { MediaController.releaseFuture(it) }
        mediaControllerFuture = null
    }

    /**
     * Clears the class-level callbacks on the vault and media service so they stop calling into
     * this destroyed activity, and cancels polling.
     */
    override fun onDestroy() {
        networkCallback?.let { cb ->
            try {
                getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
            } catch (_: Throwable) {
            }
        }
        networkCallback = null
        authPollJob?.cancel()
        authPollJob = null
        OfflineVault.onDownloadStarted = null
        ZalnoriaMediaService.onPlaybackUpdate = null
        ZalnoriaMediaService.onSessionAction = null
        super.onDestroy()
    }

    /**
     * Chosen by the text after the last dot, case-insensitive; no dot or an unknown extension
     * gives application/octet-stream. Example: "www/app.MJS" gives application/javascript.
     */
    private fun mimeTypeForAsset(assetPath: String): String = when (assetPath.substringAfterLast('.', "").lowercase()) {
        "html" -> "text/html"
        "css" -> "text/css"
        "js", "mjs" -> "application/javascript"
        "json" -> "application/json"
        "webmanifest" -> "application/manifest+json"
        "ico" -> "image/x-icon"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "svg" -> "image/svg+xml"
        "woff" -> "font/woff"
        "woff2" -> "font/woff2"
        "ttf" -> "font/ttf"
        "txt" -> "text/plain"
        else -> "application/octet-stream"
    }

    /**
     * Maps a request path to candidate files under assets/www and serves the first that opens;
     * null sends the request to the network. Examples: "/" tries index.html; "/library/" tries
     * library/index.html, library.html, index.html; "/library" tries library.html,
     * library/index.html, index.html; "/a/b.css" tries only that file, so a missing file with an
     * extension falls through.
     */
    private fun serveBundledAsset(requestPath: String): WebResourceResponse? {
        val relative = requestPath.trimStart('/')
        val lastSegment = relative.substringAfterLast('/', relative)
        val hasFileExtension = lastSegment.contains('.')
        val candidates = when {
            relative.isEmpty() -> listOf("www/index.html")
            // Directory requests map to their index page or a sibling .html file.
            requestPath.endsWith("/") -> listOf(
                "www/${relative}index.html",
                "www/${relative.trimEnd('/')}.html",
                "www/index.html",
            )
            hasFileExtension -> listOf("www/$relative")
            // Try {relative}.html, then {relative}/index.html
            else -> listOf("www/$relative.html", "www/$relative/index.html", "www/index.html")
        }
        // assets.open throws for a missing file, which moves on to the next candidate; the open
        // stream is handed to the response.
        for (assetPath in candidates) {
            try {
                val input = assets.open(assetPath)
                val mimeType = mimeTypeForAsset(assetPath)
                // Text, JavaScript, JSON and SVG are labelled UTF-8; other types get no encoding.
                val encoding = when {
                    mimeType.startsWith("text/") ||
                        mimeType.contains("javascript") ||
                        mimeType.contains("json") ||
                        mimeType == "image/svg+xml" -> "utf-8"
                    else -> null
                }
                // Next.js static build assets are cached for a year; everything else revalidates.
                val cacheControl = if (assetPath.startsWith("www/_next/static/"))
                    "public, max-age=31536000, immutable"
                else
                    "no-cache"
                val headers = mutableMapOf(
                    "X-Content-Type-Options" to "nosniff",
                    "Cache-Control" to cacheControl,
                )
                return WebResourceResponse(
                    mimeType,
                    encoding,
                    200,
                    "OK",
                    headers,
                    input,
                )
            } catch (_: Throwable) {
            }
        }
        return null
    }
}

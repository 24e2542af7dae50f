/*
 * Plays the app's audio natively in a Media3 session service. MainActivity and the offline player
 * send every command as an intent carrying IPC_TOKEN; onStartCommand obeys only those. onCreate
 * joins the parts written for this service: an OkHttp client with Ipv4FirstDns, an ExoPlayer whose
 * data source is HybridDataSource (network URIs through a ResolvingDataSource over OkHttp,
 * rxoffline:// through the offline vault), PlayerListener for player events, SessionForwardingPlayer
 * for the media session with SessionCallback and ArtworkBitmapLoader, and NetworkRecoveryCallback.
 * Every state change reaches the page as a JSON snapshot through onPlaybackUpdate.
 */
package com.zalnoria.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.net.ConnectivityManager
import android.net.Uri
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.webkit.CookieManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.MoreExecutors
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@OptIn(UnstableApi::class)
class ZalnoriaMediaService : MediaSessionService() {
    companion object {
        /** Made anew in each process, so only this app's own intents are obeyed. */
        val IPC_TOKEN: String = UUID.randomUUID().toString()
        const val EXTRA_POSITION = "extra_position_ms"
        const val EXTRA_VOLUME = "extra_volume"
        private const val ACTION_PREFIX = "com.zalnoria.app."
        private const val API_ORIGIN = "https://api.musicapp.example"
        /** A player left paused this long gives up its decoders and connections. */
        private const val PAUSED_RETENTION_MS = 10 * 60 * 1000L
        private const val WAKE_LOCK_TIMEOUT_MS = 30 * 60 * 1000L
        private const val ARTWORK_MAX_PX = 512
        private const val AUTOPLAY_BATCH = 10

        /** True while playback plays or is about to; MainActivity reads it for back and dispatch. */
        @Volatile
        var isActivePlaying = false

        /** Receives each snapshot as a JSON object literal. */
        @Volatile
        var onPlaybackUpdate: ((String) -> Unit)? = null

        /** Receives "next" or "prev" when the queue has nothing in that direction. */
        @Volatile
        var onSessionAction: ((String) -> Unit)? = null

        /** Runs the commands that carry no extras, through the session player's bookkeeping. */
        @JvmStatic
        fun handleCommand(service: ZalnoriaMediaService, action: String) {
            val player = service.sessionPlayer
            when (action.removePrefix(ACTION_PREFIX)) {
                "PLAY" -> player.play()
                "PAUSE" -> player.pause()
                "TOGGLE" -> if (service.isEffectivePlaying()) player.pause() else player.play()
                "NEXT" -> player.seekToNext()
                "PREV" -> player.seekToPrevious()
            }
        }

        /**
         * The Resolver of the network data source: a path without a host is taken against the API
         * origin, and requests to the app's hosts carry the WebView's sign-in cookies.
         */
        @JvmStatic
        fun resolveDataSpec(service: ZalnoriaMediaService, dataSpec: DataSpec): DataSpec {
            val uri = if (dataSpec.uri.host == null && dataSpec.uri.path?.startsWith("/") == true) {
                Uri.parse("$API_ORIGIN${dataSpec.uri}")
            } else {
                dataSpec.uri
            }
            val host = uri.host.orEmpty().lowercase()
            val cookie = if (host == "musicapp.example" || host.endsWith(".musicapp.example")) {
                runCatching { CookieManager.getInstance().getCookie(uri.toString()) }.getOrNull()
            } else {
                null
            }
            if (uri == dataSpec.uri && cookie.isNullOrBlank()) return dataSpec
            val spec = dataSpec.withUri(uri)
            return if (cookie.isNullOrBlank()) spec else spec.withAdditionalHeaders(mapOf("Cookie" to cookie))
        }

        /**
         * Ends the paused retention: a player still paused since markPausedRetention stops, which
         * frees its decoders and connections but keeps its items and position for the rebuild.
         */
        @JvmStatic
        fun finishDetachMobileEngine(service: ZalnoriaMediaService) {
            val player = service.player
            if (player.playWhenReady || player.playbackState == Player.STATE_IDLE) return
            val pausedFor = SystemClock.elapsedRealtime() - service.lastActivityElapsedMs
            if (pausedFor < PAUSED_RETENTION_MS) {
                service.handler.postDelayed(service.detachRunnable, PAUSED_RETENTION_MS - pausedFor)
                return
            }
            player.stop()
            service.engineDetached = true
            service.releaseWakeLocks()
            service.emitSnapshot(false, null)
        }
    }

    lateinit var player: ExoPlayer
    internal lateinit var sessionPlayer: SessionForwardingPlayer
    val handler = Handler(Looper.getMainLooper())
    lateinit var okHttpClient: OkHttpClient
    internal val progressTicker = ProgressTicker(this)
    val artworkExecutor: ListeningExecutorService = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2))
    val autoplayExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    val artworkLruCache = ArtworkLruCache()

    var userPausedExplicitly = false
    var pendingNetworkRecovery = false
    var pendingRetryRunnable: Runnable? = null
    var bgRetryCount = 0
    var lastSeekAtMs = 0L
    var lastActivityElapsedMs = 0L
    var nativeAutoplayEnabled = false
    var lastSeedTitle = ""
    var consecutiveEmptyAutoplayFetches = 0

    private var mediaSession: MediaSession? = null
    private var networkCallback: NetworkRecoveryCallback? = null
    private var wakeLock: PowerManager.WakeLock? = null
    internal val detachRunnable = ServiceRunnable(this, 0)
    internal var engineDetached = false
    private var effectsJson: JSONObject? = null
    private var equalizer: Equalizer? = null
    private var effectsSessionId = C.AUDIO_SESSION_ID_UNSET
    private var bassBoost: BassBoost? = null
    /** Ids played in this session, newest last; autoplay leaves them out. */
    private val playedTrackIds = LinkedHashSet<String>()
    @Volatile
    private var autoplayInFlight = false

    override fun onCreate() {
        super.onCreate()
        okHttpClient = OkHttpClient.Builder()
            .dns(Ipv4FirstDns())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        val networkFactory = OkHttpDataSource.Factory(okHttpClient)
        val offlineFactory = OfflineVault.EncryptedDataSourceFactory(this)
        val resolver = MainActivityCallback(this, 0)
        val dataSourceFactory = DataSource.Factory {
            HybridDataSource(ResolvingDataSource(networkFactory.createDataSource(), resolver), offlineFactory.createDataSource())
        }
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        player.addListener(PlayerListener(this))
        sessionPlayer = SessionForwardingPlayer(this, player)
        mediaSession = MediaSession.Builder(this, sessionPlayer)
            .setCallback(SessionCallback(sessionPlayer))
            .setBitmapLoader(ArtworkBitmapLoader(this))
            .build()
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setChannelName(R.string.playback_channel_name)
                .build()
                .also { it.setSmallIcon(R.drawable.ic_stat_zalnoria) }
        )
        wakeLock = getSystemService(PowerManager::class.java)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalnoria:playback")
            ?.apply { setReferenceCounted(false) }
        networkCallback = NetworkRecoveryCallback(this).also { cb ->
            runCatching { getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(cb) }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == null || !action.startsWith(ACTION_PREFIX)) return super.onStartCommand(intent, flags, startId)
        if (intent.getStringExtra("extra_ipc_token") != IPC_TOKEN) return START_NOT_STICKY
        val json = intent.getStringExtra("extra_json").orEmpty()
        when (action.removePrefix(ACTION_PREFIX)) {
            "PLAY_TRACK" -> playTrack(json)
            "SET_QUEUE" -> setQueue(json)
            "SEEK" -> {
                val position = maxOf(0L, intent.getLongExtra(EXTRA_POSITION, 0L))
                lastSeekAtMs = System.currentTimeMillis()
                sessionPlayer.seekTo(position)
                emitSnapshot(false, null, position)
            }
            "SET_VOLUME" -> sessionPlayer.volume = intent.getFloatExtra(EXTRA_VOLUME, 1f).coerceIn(0f, 1f)
            "SET_EFFECTS" -> {
                effectsJson = runCatching { JSONObject(json) }.getOrNull()
                applyEqualizerAndEffects()
            }
            "SET_OPTIONS" -> runCatching { JSONObject(json) }.getOrNull()?.let { options ->
                if (options.has("autoplay")) nativeAutoplayEnabled = options.optBoolean("autoplay")
                when (options.optString("repeatMode")) {
                    "one" -> player.repeatMode = Player.REPEAT_MODE_ONE
                    "all" -> player.repeatMode = Player.REPEAT_MODE_ALL
                    "off" -> player.repeatMode = Player.REPEAT_MODE_OFF
                }
            }
            else -> handleCommand(this, action)
        }
        return START_NOT_STICKY
    }

    /** Replaces the queue with the track and starts it at resumeAtMs; it plays only with autoPlay. */
    private fun playTrack(json: String) {
        val track = runCatching { JSONObject(json) }.getOrNull() ?: return
        val item = mediaItemFromJson(track) ?: return
        player.setMediaItem(item, maxOf(0L, track.optLong("resumeAtMs", 0L)))
        player.prepare()
        if (track.optBoolean("autoPlay", false)) {
            sessionPlayer.play()
        } else {
            player.playWhenReady = false
            // Started as a foreground service, it still has to show its notification.
            promoteCurrentTrackToForeground()
            emitSnapshot(false, null)
        }
    }

    /** Replaces the tracks after the current one with the given array. */
    private fun setQueue(json: String) {
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return
        val items = (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.let(::mediaItemFromJson) }
        val next = player.currentMediaItemIndex + 1
        if (player.mediaItemCount > next) player.removeMediaItems(next, player.mediaItemCount)
        player.addMediaItems(items)
        emitSnapshot(false, null)
    }

    private fun mediaItemFromJson(track: JSONObject): MediaItem? {
        val streamUrl = track.optString("streamUrl").trim()
        if (streamUrl.isEmpty()) return null
        val artwork = track.optString("artworkUrl").trim()
        val metadata = MediaMetadata.Builder()
            .setTitle(track.optString("title"))
            .setArtist(track.optString("artist"))
            .setAlbumTitle(track.optString("album"))
            .apply { if (artwork.isNotEmpty()) setArtworkUri(Uri.parse(artwork)) }
            .build()
        return MediaItem.Builder()
            .setMediaId(track.optString("id"))
            .setUri(streamUrl)
            .setMediaMetadata(metadata)
            .build()
    }

    /** Hands the page a snapshot; positionMs, when given, stands for a position just sought to. */
    fun emitSnapshot(ended: Boolean, error: String?, positionMs: Long = -1L) {
        if (!::player.isInitialized) return
        val duration = player.duration
        val snapshot = PlaybackSnapshot(
            trackId = player.currentMediaItem?.mediaId.orEmpty(),
            isPlaying = isEffectivePlaying(),
            positionMs = if (positionMs >= 0L) positionMs else maxOf(0L, player.currentPosition),
            durationMs = if (duration == C.TIME_UNSET) 0L else duration,
            ended = ended,
            error = error,
        )
        onPlaybackUpdate?.invoke(snapshot.toJson())
    }

    /** Playing, or waiting for data while playback is wanted. */
    fun isEffectivePlaying(): Boolean =
        player.isPlaying || (player.playWhenReady && player.playbackState == Player.STATE_BUFFERING)

    fun cancelPendingRetry() {
        pendingRetryRunnable?.let { handler.removeCallbacks(it) }
        pendingRetryRunnable = null
    }

    /** Takes the wake lock, or with force takes it again to restart its timeout. */
    fun acquireWakeLocks(force: Boolean = false) {
        val lock = wakeLock ?: return
        if (force || !lock.isHeld) lock.acquire(WAKE_LOCK_TIMEOUT_MS)
    }

    fun releaseWakeLocks() {
        wakeLock?.takeIf { it.isHeld }?.release()
    }

    fun markPausedRetention() {
        lastActivityElapsedMs = SystemClock.elapsedRealtime()
        handler.removeCallbacks(detachRunnable)
        handler.postDelayed(detachRunnable, PAUSED_RETENTION_MS)
    }

    /** With autoRebuild, a player stopped by finishDetachMobileEngine is prepared again. */
    fun clearPausedRetention(autoRebuild: Boolean) {
        handler.removeCallbacks(detachRunnable)
        if (autoRebuild && engineDetached) {
            engineDetached = false
            player.prepare()
        }
    }

    /** Lets the session service post its playback notification and run in the foreground. */
    fun promoteCurrentTrackToForeground() {
        val session = mediaSession ?: return
        if (player.currentMediaItem == null) return
        runCatching { onUpdateNotification(session, true) }
    }

    /**
     * Applies the page's effects to the player's audio session: "enabled", "bands" (gains in dB,
     * one per equalizer band from the lowest) and "bassBoost" (0 to 1).
     */
    fun applyEqualizerAndEffects() {
        val effects = effectsJson ?: return
        val sessionId = player.audioSessionId
        if (sessionId == C.AUDIO_SESSION_ID_UNSET) return
        runCatching {
            if (equalizer == null || effectsSessionId != sessionId) {
                equalizer?.release()
                bassBoost?.release()
                equalizer = Equalizer(0, sessionId)
                bassBoost = BassBoost(0, sessionId)
                effectsSessionId = sessionId
            }
            val eq = equalizer ?: return
            val enabled = effects.optBoolean("enabled", true)
            val bands = effects.optJSONArray("bands") ?: JSONArray()
            val range = eq.bandLevelRange
            for (band in 0 until minOf(eq.numberOfBands.toInt(), bands.length())) {
                val level = (bands.optDouble(band, 0.0) * 100).toInt().coerceIn(range[0].toInt(), range[1].toInt())
                eq.setBandLevel(band.toShort(), level.toShort())
            }
            eq.enabled = enabled
            val boost = effects.optDouble("bassBoost", 0.0).coerceIn(0.0, 1.0)
            bassBoost?.setStrength((boost * 1000).toInt().toShort())
            bassBoost?.enabled = enabled && boost > 0.0
        }
    }

    /** Remembers the track for autoplay: its id is left out of suggestions, its title seeds them. */
    fun recordPlayedTrack(item: MediaItem?) {
        item ?: return
        if (item.mediaId.isNotBlank()) playedTrackIds.add(item.mediaId)
        item.mediaMetadata.title?.toString()?.takeIf { it.isNotBlank() }?.let { lastSeedTitle = it }
    }

    /** Loads the given artwork and the next track's into the cache ahead of the notification. */
    fun prewarmArtworkUri(uri: String?) {
        val next = player.currentMediaItemIndex + 1
        val nextArtwork = if (next in 0 until player.mediaItemCount) {
            player.getMediaItemAt(next).mediaMetadata.artworkUri?.toString()
        } else {
            null
        }
        for (url in listOf(uri, nextArtwork)) {
            if (url.isNullOrBlank()) continue
            if (synchronized(artworkLruCache) { artworkLruCache.get(url) } != null) continue
            artworkExecutor.submit(BitmapCallable(this, url, 0))
        }
    }

    /**
     * Asks the backend for tracks seeded by lastSeedTitle and appends them. An empty answer counts
     * in consecutiveEmptyAutoplayFetches; after the queue ended, the first new track plays, or
     * playback stops when nothing came. An answer that comes after the queue ended counts as one
     * for the end, as the end's own fetch is skipped while this one is in flight.
     */
    fun fetchNativeAutoplayIfNeeded(ended: Boolean) {
        if (!nativeAutoplayEnabled || lastSeedTitle.isBlank() || autoplayInFlight) return
        autoplayInFlight = true
        val seed = lastSeedTitle
        val exclude = (playedTrackIds + (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }).joinToString(",")
        autoplayExecutor.execute {
            val tracks = runCatching {
                val url = "$API_ORIGIN/api/autoplay".toHttpUrl().newBuilder()
                    .addQueryParameter("seed", seed)
                    .addQueryParameter("exclude", exclude)
                    .addQueryParameter("limit", AUTOPLAY_BATCH.toString())
                    .build()
                okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    JSONObject(response.body?.string().orEmpty()).optJSONArray("tracks") ?: JSONArray()
                }
            }.getOrNull()
            handler.post {
                autoplayInFlight = false
                val items = tracks?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::mediaItemFromJson) } }.orEmpty()
                if (items.isEmpty()) {
                    consecutiveEmptyAutoplayFetches++
                    if (ended || player.playbackState == Player.STATE_ENDED) {
                        isActivePlaying = false
                        handler.removeCallbacks(progressTicker)
                        releaseWakeLocks()
                        emitSnapshot(true, null)
                    }
                    return@post
                }
                consecutiveEmptyAutoplayFetches = 0
                val firstNew = player.mediaItemCount
                player.addMediaItems(items)
                if (player.playbackState == Player.STATE_ENDED) {
                    player.seekTo(firstNew, 0L)
                    player.prepare()
                    player.play()
                }
                emitSnapshot(false, null)
            }
        }
    }

    /** Asks the backend for a fresh stream URL for the track; null when that fails. */
    fun resolveStreamUrlForTrackId(trackId: String): String? = runCatching {
        val url = "$API_ORIGIN/api/tracks".toHttpUrl().newBuilder().addPathSegment(trackId).addPathSegment("stream").build()
        okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            JSONObject(response.body?.string().orEmpty()).optString("streamUrl").takeIf { it.startsWith("https://") }
        }
    }.getOrNull()

    /** Decodes artwork scaled down to at most ARTWORK_MAX_PX on its longer side; null when not an image. */
    fun decodeScaledArtworkBitmap(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > ARTWORK_MAX_PX) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** Loads https artwork from the backend or a file:// path of an offline track into the cache. */
    fun fetchAndCacheArtworkBitmap(url: String): Bitmap? {
        val bytes = runCatching {
            when {
                url.startsWith("file://") -> File(Uri.parse(url).path ?: return null).readBytes()
                url.startsWith("https://") -> okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (response.isSuccessful) response.body?.bytes() else null
                }
                else -> null
            }
        }.getOrNull() ?: return null
        val bitmap = decodeScaledArtworkBitmap(bytes) ?: return null
        synchronized(artworkLruCache) { artworkLruCache.put(url, bitmap) }
        return bitmap
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        networkCallback?.let { cb -> runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) } }
        networkCallback = null
        mediaSession?.release()
        mediaSession = null
        equalizer?.release()
        bassBoost?.release()
        player.release()
        releaseWakeLocks()
        artworkExecutor.shutdownNow()
        autoplayExecutor.shutdownNow()
        isActivePlaying = false
        super.onDestroy()
    }
}

/** One state of playback as the page hears it through __zalnoriaNativePlaybackUpdate. */
class PlaybackSnapshot(
    val trackId: String,
    val isPlaying: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val ended: Boolean,
    val error: String?,
) {
    fun toJson(): String = JSONObject().apply {
        put("trackId", trackId)
        put("isPlaying", isPlaying)
        put("positionMs", positionMs)
        put("durationMs", durationMs)
        put("ended", ended)
        if (error != null) put("error", error)
    }.toString()
}

/*
 * Native playback jobs, run from the page's ZalnoriaNativeAudio bridge on MainActivity (NEXT and
 * PREV from the offline player's buttons, the session from a MediaController) against audio the
 * stand-in backend serves; then the rules they rest on. Audio output is paced by the looper clock.
 */
package com.zalnoria.app

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioTrack
import android.media.audiofx.Equalizer
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.zalnoria.stubs.AndroidHost
import com.zalnoria.stubs.StandInBackend
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPowerManager
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO

/** Robolectric's equalizer reports a 0..0 level range; this one gives ±15 dB and keeps the instance. */
@Implements(Equalizer::class)
class WideEqualizer : ShadowEqualizer() {
    /**
     * The AudioEffect's Equalizer that this shadow stands behind; the level-range call stores it,
     * and that is how the effects test reaches the equalizer the app built.
     */
    @RealObject
    lateinit var real: Equalizer

    /**
     * Levels are in millibels, so -1500..1500 is the ±15 dB range. Each call also records the
     * backing Equalizer in last, so the latest equalizer that asked for its range can be read
     * back.
     */
    @Implementation
    fun getBandLevelRange(): ShortArray = shortArrayOf(-1500, 1500).also { last = real }

    /**
     * Shared by every instance and kept across tests, so the effects test sets it to null first
     * and cannot pick up an equalizer from an earlier test.
     */
    companion object { var last: Equalizer? = null }
}

/** Robolectric's AudioTrack plays what is written at once; this one plays it in step with the looper clock. */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    /**
     * The AudioTrack behind this shadow; its sample rate turns played milliseconds into frames.
     */
    @RealObject
    lateinit var track: AudioTrack
    /**
     * Milliseconds played in play spans already closed by a pause.
     */
    private var playedMs = 0L
    /**
     * Uptime at which the running play span began, or -1 while paused.
     */
    private var since = -1L

    /**
     * Closed spans plus the open one. For example, 1200 ms stored and play() at uptime 5000 with
     * uptime now 5300 gives 1500.
     */
    private fun played() = playedMs + if (since < 0) 0 else SystemClock.uptimeMillis() - since

    /**
     * Opens a play span after the base class's play has run, so the clock counts only from this
     * moment.
     */
    @Implementation
    override fun play() = super.play().also { since = SystemClock.uptimeMillis() }

    /**
     * Adds the open span to playedMs and marks the track as paused, so the head position stops
     * advancing until play() opens a new span.
     */
    @Implementation
    fun native_pause() {
        playedMs = played()
        since = -1
    }

    /**
     * The head is the smaller of frames written and frames the clock allows. At 44100 Hz after
     * 1500 ms, the cap is 66150 frames however much was written, so buffered audio drains only as
     * the looper clock advances.
     */
    @Implementation
    override fun getPlaybackHeadPosition() = minOf(super.getPlaybackHeadPosition().toLong(), played() * track.sampleRate / 1000).toInt()
}

/**
 * Drives MainActivity's audio bridge, the offline player's buttons and the media service, then
 * runs the host until the page's recorded snapshots, hooks, the service's fields or the backend's
 * request log show the expected result. Each test starts from a freshly prepared backend and a
 * newly launched activity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, WideEqualizer::class, PacedAudioTrack::class])
class PlaybackTest {
    /**
     * Holds the generated WAV and PNG files, which are removed after each test.
     */
    @get:Rule
    val temp = TemporaryFolder()
    /**
     * Serves track JSON, audio, artwork and autoplay answers, and logs every request as a "METHOD
     * path" line.
     */
    private lateinit var backend: StandInBackend
    private lateinit var act: MainActivity
    /**
     * The object the page reaches as ZalnoriaNativeAudio, so calls here pass through the bridge's
     * own handling.
     */
    private lateinit var audio: MainActivity.NativeAudioJsBridge
    /**
     * Read through AndroidHost on every access instead of being kept in a field.
     */
    private val svc get() = AndroidHost.service()
    private val nm get() = act.getSystemService(NotificationManager::class.java)!!

    /**
     * The backend is prepared and old scripts are cleared before launch, so the recorded snapshots
     * come only from this test's activity.
     */
    @Before
    fun setUp() {
        // Must run before launch so the activity's requests reach this backend.
        backend = AndroidHost.prepare()
        RecordingWebView.scripts.clear()
        act = AndroidHost.launch().get()
        audio = act.bridge("ZalnoriaNativeAudio")
    }

    /**
     * Shuts down the host after each test.
     */
    @After
    fun tearDown() = AndroidHost.shutdown()

    /**
     * Registers a track with the backend, by default backed by a generated WAV of the given
     * length. It returns the backend's track JSON, to which tests add fields such as resumeAtMs,
     * autoPlay or streamUrl before handing it to the bridge.
     */
    private fun track(id: String, seconds: Double = 60.0, audioFile: File? = null, art: File? = null): JSONObject = JSONObject(
        backend.addTrack(id, "Song $id", "Artist", "Album", seconds, audioFile ?: wavFile(temp.root, "$id.wav", seconds), art)
    )

    /**
     * Runs the host until cond holds, and fails the test if ms milliseconds pass first; the
     * default is 20 s.
     */
    private fun await(ms: Long = 20000, cond: () -> Boolean) = assertTrue(AndroidHost.runUntil(ms, cond))
    /**
     * Falls back to an empty object, so the opt calls read defaults such as false and 0 before any
     * snapshot has arrived.
     */
    private fun last() = RecordingWebView.snapshots().lastOrNull() ?: JSONObject()
    /**
     * Looks through every snapshot recorded so far, not only the latest one.
     */
    private fun heard(cond: (JSONObject) -> Boolean) = RecordingWebView.snapshots().any(cond)

    /** The page's latest snapshot: this track, playing with a known duration. */
    private fun playing(id: String) = last().let { it.optString("trackId") == id && it.optBoolean("isPlaying") && it.optLong("durationMs") > 0 }
    /**
     * Each value is the JSON text the hook was called with, for example "\"prev\"".
     */
    private fun actions() = RecordingWebView.hook("__zalnoriaNativeSessionAction")
    /**
     * Looks at the most recently created wake lock; this is false when none exists.
     */
    private fun wakeHeld() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true
    /**
     * Backend request lines that contain part, in the order they were made.
     */
    private fun log(part: String) = backend.requestLog().filter { part in it }

    /** Starts the track through the bridge, with the queue after it, and waits until it plays. */
    private fun start(first: JSONObject, vararg queue: JSONObject) {
        // The queue is set after the track, so it lists the tracks that follow it.
        audio.playTrackJson(first.toString())
        if (queue.isNotEmpty()) audio.setQueueJson(JSONArray(queue.toList()).toString())
        await { playing(first.getString("id")) }
    }

    /** Clicks the first view of the activity that matches, as a user would. */
    private fun click(match: (View) -> Boolean) {
        // Searches depth first, parent before children, so the earliest match in view order is the
        // one clicked.
        fun find(v: View): View? = if (match(v)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Fails with a null-pointer error when no view matches.
        find(act.window.decorView)!!.performClick()
    }

    /** The offline player's button with this text. */
    private fun click(text: String) = click { it is Button && it.text == text }

    /**
     * Writes a black image of the given width by 900 high; the artwork tests pick widths above the
     * 512 limit they check.
     */
    private fun png(name: String, width: Int) =
        File(temp.root, name).also { ImageIO.write(BufferedImage(width, 900, BufferedImage.TYPE_INT_RGB), "png", it) }

    /**
     * Starting at 4000 ms of a 5 s track, the first playing snapshot reports 4000 and the track
     * plays to its end, with the stream requested from the backend.
     */
    @Test
    fun playTrackJsonPlaysFromResumePosition() {
        audio.playTrackJson(track("t1", 5.0).put("resumeAtMs", 4000).toString())
        await { heard { it.optBoolean("ended") } }
        val playing = RecordingWebView.snapshots().first { it.optBoolean("isPlaying") }
        assertEquals("t1", playing.getString("trackId"))
        assertEquals(4000L, playing.getLong("positionMs"))
        assertEquals(5000L, last().getLong("durationMs"))
        assertTrue(log("GET /api/stream/t1").isNotEmpty())
    }

    /**
     * After Next reaches t2, a 1 s position is below 3.5 s, so Prev moves back to t1. Both moves
     * stay inside the native queue, and the page's session-action hook is never called.
     */
    @Test
    fun setQueueJsonSetsFollowingTracksAndNextPrevMoveThroughThem() {
        start(track("t1"), track("t3"))
        audio.setQueueJson(JSONArray().put(track("t2")).toString()) // replaces t3
        click("Next")
        await { playing("t2") }
        audio.seekTo(1000)
        click("Prev")
        await { playing("t1") }
        assertTrue(actions().isEmpty())
    }

    /**
     * At 5 s, Prev restarts t1, and no snapshot ever names another track. Prev at 3 s on the first
     * track, and Next on the last track, are passed to the page as "prev" and "next", while the
     * player stays on t2.
     */
    @Test
    fun prevRestartsAfterThreeAndAHalfSecondsAndQueueEndsGoToPage() {
        start(track("t1"), track("t2"))
        RecordingWebView.scripts.clear()
        audio.seekTo(5000)
        click("Prev") // past 3.5 s: the track restarts
        await { heard { it.getLong("positionMs") == 0L } }
        assertTrue(RecordingWebView.snapshots().all { it.getString("trackId") == "t1" })
        audio.seekTo(3000)
        click("Prev") // the first track, at or below 3.5 s: the page decides
        await { actions() == listOf("\"prev\"") }
        click("Next")
        await { playing("t2") }
        click("Next")
        await { actions() == listOf("\"prev\"", "\"next\"") }
        assertEquals("t2", svc.player.currentMediaItem?.mediaId)
    }

    @Test
    fun playPauseToggleSeekAndVolumeActThroughSessionPlayer() {
        // With autoPlay false the track loads but stays silent for 1.5 s. play() then takes the
        // wake lock and clears userPausedExplicitly, and pause() releases the lock and sets that
        // flag.
        audio.playTrackJson(track("t1").put("autoPlay", false).toString())
        AndroidHost.run(1500)
        assertFalse(heard { it.optBoolean("isPlaying") })
        audio.play()
        await { playing("t1") && wakeHeld() && !svc.userPausedExplicitly }
        audio.pause()
        await { !last().optBoolean("isPlaying") && !wakeHeld() && svc.userPausedExplicitly }
        audio.togglePlay()
        await { playing("t1") }
        audio.seekTo(30000)
        await { heard { it.getLong("positionMs") == 30000L } }
        audio.setVolume(0.25f)
        await { svc.player.volume == 0.25f }
    }

    /**
     * Each intent carries a wrong token and goes straight to onStartCommand. Afterwards t1 still
     * plays, the volume stays 1 and t2's stream is never fetched.
     */
    @Test
    fun intentWithWrongTokenChangesNothing() {
        start(track("t1"))
        for ((action, json) in listOf("PAUSE" to null, "SET_VOLUME" to null, "PLAY_TRACK" to track("t2").toString())) {
            val intent = Intent(act, ZalnoriaMediaService::class.java).setAction("com.zalnoria.app.$action")
                .putExtra("extra_ipc_token", "wrong").putExtra("extra_json", json).putExtra("extra_volume", 0.1f)
            svc.onStartCommand(intent, 0, 99)
        }
        AndroidHost.run(500)
        assertTrue(playing("t1"))
        assertEquals(1f, svc.player.volume)
        assertTrue(log("/api/stream/t2").isEmpty())
    }

    @Test
    fun effectsReachTheAudioSessionAndOptionsSetTheirFields() {
        // Clears any equalizer left from an earlier test.
        WideEqualizer.last = null
        audio.setEffectsJson("""{"enabled":true,"bands":[3,-2.5],"bassBoost":0.5}""")
        audio.setPlaybackOptionsJson("""{"autoplay":true,"repeatMode":"one"}""")
        AndroidHost.run(200)
        val eq = WideEqualizer.last!!
        // Band values in dB become millibels: 3 gives 300 and -2.5 gives -250.
        assertEquals(listOf<Short>(300, -250), (0..1).map { eq.getBandLevel(it.toShort()) })
        assertTrue(eq.enabled)
        assertTrue(svc.nativeAutoplayEnabled)
        assertEquals(Player.REPEAT_MODE_ONE, svc.player.repeatMode)
        audio.setEffectsJson("""{"enabled":false,"bands":[]}""")
        audio.setPlaybackOptionsJson("""{"repeatMode":"all"}""")
        AndroidHost.run(200)
        assertFalse(eq.enabled)
        assertTrue(svc.nativeAutoplayEnabled) // a missing key keeps the option
        assertEquals(Player.REPEAT_MODE_ALL, svc.player.repeatMode)
    }

    @Test
    fun mediaControllerRunsTheBookkeepingAndPlayingPostsNotification() {
        audio.playTrackJson(track("t1").put("autoPlay", false).toString())
        audio.setQueueJson(JSONArray().put(track("t2")).toString())
        AndroidHost.run(500)
        // The activity's controller is connected before this test's controller is built.
        val session = svc.sessions.single() // MainActivity.onStart's controller is connected
        assertTrue(session.connectedControllers.any { !session.isMediaNotificationController(it) })
        val future = MediaController.Builder(act, SessionToken(act, ComponentName(act, ZalnoriaMediaService::class.java))).buildAsync()
        await { future.isDone }
        val controller = future.get()
        controller.play()
        await { playing("t1") && wakeHeld() && shadowOf(nm).activeNotifications.isNotEmpty() }
        val n = shadowOf(nm).activeNotifications.single().notification
        assertEquals(R.drawable.ic_stat_zalnoria, n.smallIcon.resId)
        assertEquals(act.getString(R.string.playback_channel_name), nm.getNotificationChannel(n.channelId).name)
        controller.seekToNext()
        await { playing("t2") }
        controller.seekTo(1000)
        controller.seekToPrevious()
        await { playing("t1") }
        controller.pause()
        await { !last().optBoolean("isPlaying") && svc.userPausedExplicitly && !wakeHeld() }
        MediaController.releaseFuture(future)
    }

    @Test
    fun failingStreamIsRetriedWithFreshUrlFromTheSecondRetry() {
        audio.playTrackJson(track("t1").put("streamUrl", "https://api.musicapp.example/api/stream/gone").toString())
        await { playing("t1") && wakeHeld() }
        // Request order is the evidence here, so indexOf and lastIndexOf are compared.
        val requests = backend.requestLog()
        val resolve = requests.indexOf("GET /api/tracks/t1/stream")
        assertTrue(resolve > requests.lastIndexOf("GET /api/stream/gone"))
        assertTrue(requests.indexOf("GET /api/stream/t1?v=1") > resolve)
        assertEquals(1, requests.count { it == "GET /api/tracks/t1/stream" })
    }

    @Test
    fun trackChosenWhileFreshUrlResolvesStartsFromItsBeginning() {
        start(track("t1", 120.0), track("t2", 120.0))
        backend.failRequests("/api/stream/t1", 100)
        val resolving = CountDownLatch(1)
        svc.autoplayExecutor.execute { resolving.await() } // holds the second retry's resolution back
        audio.seekTo(100000) // beyond what is buffered
        // A count of 2 with no runnable pending means the second retry has left its delay and is
        // resolving.
        await(30000) { svc.bgRetryCount == 2 && svc.pendingRetryRunnable == null }
        click("Next")
        resolving.countDown()
        await { playing("t2") }
        assertTrue(svc.player.currentPosition < 100000)
        assertEquals(1, log("GET /api/tracks/t1/stream").size)
    }

    @Test
    fun retriesRunOutAfterFiveWithTheirDelaysThenNetworkBackResumes() {
        val bad = File(temp.root, "bad.wav").apply { writeBytes(ByteArray(4000) { 7 }) }
        audio.playTrackJson(track("t1", audioFile = bad).toString())
        val delays = mutableListOf<Long>()
        var pending: Runnable? = null
        var since = 0L
        // The lifetime of the previous runnable is recorded only when the pending runnable
        // changes. The first change, from null, only starts the timer.
        await(30000) { // how long each scheduled retry stays pending
            val now = svc.pendingRetryRunnable
            if (now !== pending) {
                if (pending != null) delays += SystemClock.uptimeMillis() - since
                pending = now
                since = SystemClock.uptimeMillis()
            }
            last().has("error")
        }
        assertEquals(5, delays.size)
        // Each measured delay may differ from its expected value by up to 40 ms.
        listOf(400L, 1000L, 1800L, 2800L, 4000L).zip(delays) { want, got -> assertEquals(want.toDouble(), got.toDouble(), 40.0) }
        assertEquals("Unable to stream audio. Tap Play to retry.", last().getString("error"))
        assertFalse(wakeHeld())
        // Registers t1 again with a newly generated, valid WAV at the same id.
        track("t1") // the stream is whole again
        shadowOf(act.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .filterIsInstance<NetworkRecoveryCallback>().single().onAvailable(ShadowNetwork.newInstance(1))
        await { playing("t1") }
    }

    @Test
    fun errorInTheLastTenSecondsCountsAsCompletion() {
        start(track("t1", 120.0))
        backend.failRequests("/api/stream/t1", 100)
        audio.seekTo(114000) // beyond what is buffered
        await { heard { it.optBoolean("ended") } }
        assertTrue(log("range=bytes=1824044-").isNotEmpty())
        assertFalse(heard { it.has("error") })
        assertFalse(wakeHeld())
        assertNull(svc.pendingRetryRunnable)
        assertTrue(log("/api/tracks/").isEmpty())
    }

    @Test
    fun autoplayAppendsTracksSeededByTitleAndCountsEmptyAnswers() {
        audio.setPlaybackOptionsJson("""{"autoplay":true}""")
        track("t2", 2.0)
        audio.playTrackJson(track("t1", 2.0).toString())
        await { playing("t2") }
        assertEquals(1, log("GET /api/autoplay?seed=Song%20t1&exclude=t1&limit=10").size)
        await { heard { it.optBoolean("ended") } }
        assertTrue(log("GET /api/autoplay?seed=Song%20t2&exclude=t1%2Ct2&").isNotEmpty())
        assertTrue(svc.consecutiveEmptyAutoplayFetches >= 1)
        assertFalse(wakeHeld())
    }

    @Test
    fun sessionArtworkIsFetchedScaledAndNextTracksArtworkAhead() {
        val t2 = track("t2", art = png("b.png", 1200))
        val t3 = track("t3", art = png("c.png", 1000))
        start(track("t1"), t2, t3)
        click("Next")
        await { playing("t2") }
        await { shadowOf(nm).activeNotifications.singleOrNull()?.notification?.getLargeIcon() != null }
        assertTrue(playing("t2"))
        val art = svc.artworkLruCache.get(t2.getString("artworkUrl"))
        assertTrue("${art.width}x${art.height}", art.width in 1..512 && art.height in 1..512)
        // The next track's artwork loads ahead, on the artwork executor.
        await { svc.artworkLruCache.get(t3.getString("artworkUrl")) != null }
    }

    @Test
    fun offlineTrackPlaysFromTheVaultWithItsFileArtwork() {
        act.bridge<MainActivity.NativeOfflineJsBridge>("ZalnoriaOffline").downloadTrackJson(track("t1", art = png("a.png", 800)).toString())
        await { OfflineTrackItem.loadAll(act).any { it.artPath != null } }
        act.showOfflinePlayer()
        // Rows carry their index as the tag, so 0 is the first saved track.
        click { it.tag == 0 } // the saved track's row
        await { playing("t1") }
        assertEquals("rxoffline://t1", svc.player.currentMediaItem?.localConfiguration?.uri.toString())
        await { svc.artworkLruCache.snapshot().keys.any { it.startsWith("file:///") } }
    }

    @Test
    fun pausedPlayerGivesUpItsEngineAfterTenMinutesAndPlayRebuildsIt() {
        start(track("t1"))
        audio.seekTo(20000)
        audio.pause()
        await { svc.userPausedExplicitly && !last().optBoolean("isPlaying") && svc.player.playbackState == Player.STATE_READY }
        // Moves the looper clock forward without real waiting, which runs any delayed release.
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMinutes(9))
        assertEquals(Player.STATE_READY, svc.player.playbackState)
        looper.idleFor(Duration.ofMinutes(2))
        assertEquals(Player.STATE_IDLE, svc.player.playbackState)
        assertFalse(wakeHeld())
        val requests = log("/api/stream/").size
        RecordingWebView.scripts.clear()
        audio.play()
        await { playing("t1") && log("/api/stream/").size > requests } // prepared again, where it was left
        assertTrue(RecordingWebView.snapshots().all { it.getLong("positionMs") >= 20000L })
    }
}

/*
 * Native playback jobs, run from the page's ZalnoriaNativeAudio bridge on MainActivity against
 * audio the stand-in backend serves.
 */
package com.zalnoria.app

import com.zalnoria.stubs.AndroidHost
import com.zalnoria.stubs.StandInBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PlaybackTest {
    @get:Rule
    val temp = TemporaryFolder()
    private lateinit var backend: StandInBackend
    private lateinit var audio: MainActivity.NativeAudioJsBridge

    @Before
    fun setUp() {
        backend = AndroidHost.prepare()
        RecordingWebView.scripts.clear()
        audio = AndroidHost.launch().get().bridge("ZalnoriaNativeAudio")
    }

    @After
    fun tearDown() = AndroidHost.shutdown()

    private fun track(id: String, seconds: Double): JSONObject =
        JSONObject(backend.addTrack(id, "Song $id", "Artist", "Album", seconds, wavFile(temp.root, "$id.wav", seconds), null))

    @Test
    fun playTrackJsonPlaysFromResumePosition() {
        audio.playTrackJson(track("t1", 12.0).put("resumeAtMs", 4000).toString())
        assertTrue(AndroidHost.runUntil(8000) { RecordingWebView.snapshots().any { it.optBoolean("ended") } })
        val playing = RecordingWebView.snapshots().first { it.optBoolean("isPlaying") }
        assertEquals("t1", playing.getString("trackId"))
        assertEquals(4000L, playing.getLong("positionMs"))
        assertEquals(12000L, RecordingWebView.snapshots().last().getLong("durationMs"))
        // 4 s of 8 kHz 16-bit audio after the 44-byte header.
        assertTrue(backend.requestLog().contains("GET /api/stream/t1 range=bytes=64044-"))
    }
}

/*
 * Offline tracks through the page's ZalnoriaOffline bridge, the WebView client and the offline
 * player, against the stand-in backend; then the vault's rules those jobs rest on.
 */
package com.zalnoria.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import com.zalnoria.stubs.AndroidHost
import com.zalnoria.stubs.StandInBackend
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * Runs MainActivity against StandInBackend, downloading tracks through the ZalnoriaOffline bridge
 * and then checking the encrypted files, the vault's index, artwork served to the WebView and
 * playback in the offline player. Each track's audio is seeded random PCM kept in audio, so stored
 * files and decrypted streams can be compared byte for byte. Progress is read from the
 * __zalnoriaOfflineUpdate scripts that RecordingWebView records, which is why tests clear those
 * scripts before a download whose outcome they must tell apart. The offline player appears only
 * after the start page's main-frame load is reported failed, and its rows, buttons and service
 * intents are found by walking the view tree.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class OfflineTest {
    @get:Rule
    val temp = TemporaryFolder()
    private lateinit var backend: StandInBackend
    private lateinit var act: MainActivity
    private lateinit var offline: MainActivity.NativeOfflineJsBridge
    /**
     * Plain WAV bytes per track id, 44-byte header included, exactly as written for the backend to
     * serve.
     */
    private val audio = HashMap<String, ByteArray>()

    @Before
    fun setUp() {
        backend = AndroidHost.prepare()
        RecordingWebView.scripts.clear()
        act = AndroidHost.launch().get()
        offline = act.bridge("ZalnoriaOffline")
    }

    @After
    fun tearDown() = AndroidHost.shutdown()

    /** A backend track: random PCM (no window repeats), artwork "art of <id>". */
    private fun track(id: String, seconds: Double = 1.0): JSONObject {
        val wav = wavFile(temp.root, "$id.wav", seconds)
        // Bytes from 44 on, after the WAV header, are replaced with random data seeded by the id's
        // hashCode, so calling track again with the same id writes the same file and the map entry
        // stays valid.
        audio[id] = wav.readBytes().also { Random(id.hashCode()).nextBytes(it, 44, it.size); wav.writeBytes(it) }
        val art = File(temp.root, "$id.jpg").apply { writeText("art of $id") }
        return JSONObject(backend.addTrack(id, "Song $id", "Artist", "Album", seconds, wav, art))
    }

    private fun updates() = RecordingWebView.hook("__zalnoriaOfflineUpdate").map(::JSONObject)
    private fun ids(update: JSONObject) = update.getJSONArray("trackIds").let { a -> List(a.length(), a::getString) }
    /**
     * The trailing space in the match keeps t1 from also counting t10.
     */
    private fun streamGets(id: String) = backend.requestLog().count { it.startsWith("GET /api/stream/$id ") }

    /** Downloads through the page's bridge; returns the update that saved it or gave an error. */
    private fun download(json: JSONObject): JSONObject {
        val id = json.getString("id")
        offline.downloadTrackJson(json.toString())
        // Waits up to 120 s for any recorded update that has an error or lists the id; older
        // updates count too, so a test downloading an id again clears the scripts first.
        assertTrue(AndroidHost.runUntil(120000) { updates().any { it.has("error") || id in ids(it) } })
        return updates().last()
    }

    /** A saved track from a byte position, read through the vault's data source as the player does. */
    private fun decrypt(id: String, from: Long) = DataSourceInputStream(OfflineVault.EncryptedDataSourceFactory(act)
        .createDataSource(), DataSpec(Uri.parse("rxoffline://$id"), from, C.LENGTH_UNSET.toLong())).use { it.readBytes() }

    private fun client() = shadowOf(act.webView()).webViewClient

    private fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    /**
     * Asks the WebView client for the app-host artwork URL built from the last path segment of
     * artworkUrl; null means the client does not answer it.
     */
    private fun artRequest(json: JSONObject) = client().shouldInterceptRequest(act.webView(),
        request("https://musicapp.example/api/artwork/" + json.getString("artworkUrl").substringAfterLast('/')))

    /** The WebView reports the start page's load failing; returns the offline player. */
    private fun failStartPage(): OfflinePlayerView {
        // A main-frame error for the start page brings up the offline player, then found as the
        // only OfflinePlayerView under the WebView's parent.
        client().onReceivedError(act.webView(), request("https://musicapp.example/new", true), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        return (act.webView().parent as ViewGroup).tree().filterIsInstance<OfflinePlayerView>().single()
    }

    /**
     * Preorder list of the view and all its descendants.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } }).orEmpty()

    private fun View.button(text: String) = tree().filterIsInstance<Button>().first { it.text == text }
    /**
     * Track rows are the views whose tag is an Int.
     */
    private fun OfflinePlayerView.rows() = tree().filter { it.tag is Int }
    private fun title(row: View) = row.tree().filterIsInstance<TextView>().first().text.toString()
    /**
     * Drains the application's queue of started services; each call consumes what it returns, so a
     * call made before an action clears earlier intents.
     */
    private fun sentIntents() = generateSequence { shadowOf(act.application).nextStartedService }.toList()

    private fun cm() = act.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Without validated, the capabilities carry neither INTERNET nor VALIDATED.
     */
    private fun setNetwork(validated: Boolean) {
        val caps = ShadowNetworkCapabilities.newInstance()
        if (validated) shadowOf(caps).run { addCapability(NET_CAPABILITY_INTERNET); addCapability(NET_CAPABILITY_VALIDATED) }
        shadowOf(cm()).setNetworkCapabilities(cm().activeNetwork, caps)
    }

    @Test
    fun downloadTrackJsonStoresRangedStreamEncryptedWithArtwork() {
        // 200 s of 8 kHz 16-bit audio is 3,200,044 bytes: two 3 MiB ranges.
        assertFalse(download(track("t1", 200.0)).has("error"))
        assertTrue(backend.requestLog().containsAll(listOf("GET /api/stream/t1 range=bytes=0-3145727",
            "GET /api/stream/t1 range=bytes=3145728-6291455")))
        val plain = audio.getValue("t1")
        val stored = OfflineVault.fileForTrack(act, "t1").readBytes()
        // The stored file is 16 bytes longer than the plain WAV, and its 4096 bytes after those 16
        // differ from the plain start, so the audio is not stored as is.
        assertEquals(16 + plain.size, stored.size)
        assertFalse(stored.copyOfRange(16, 4112).contentEquals(plain.copyOf(4096)))
        assertArrayEquals(plain, decrypt("t1", 0))
        assertEquals("art of t1", OfflineVault.artFileForTrack(act, "t1").readText())
        // A stream on another host is refused before anything is fetched or stored.
        val requests = backend.requestLog().size
        val refused = download(track("t2").put("streamUrl", "https://elsewhere.example/api/stream/t2"))
        assertEquals("Invalid offline stream URL.", refused.getString("error"))
        // Equal request counts show the refused URL never reached the backend.
        assertEquals(requests, backend.requestLog().size)
        assertFalse(OfflineVault.fileForTrack(act, "t2").exists())
    }

    @Test
    fun getOfflineTracksJsonListsOnlyWhileTrustedPageIsCommitted() {
        download(track("t1"))
        // Before any page has finished loading, the bridge lists nothing although t1 is saved;
        // finishing the app's start page makes it list, and a page starting on another host
        // empties it again.
        assertEquals("[]", offline.getOfflineTracksJson())
        client().onPageFinished(act.webView(), "https://musicapp.example/new")
        assertEquals("Song t1", JSONArray(offline.getOfflineTracksJson()).getJSONObject(0).getString("title"))
        client().onPageStarted(act.webView(), "https://elsewhere.example/", null)
        assertEquals("[]", offline.getOfflineTracksJson())
    }

    @Test
    fun removeOfflineTrackDeletesFilesAndIndexEntryAndPushes() {
        val json = track("t1").also { download(it) }
        val heard = updates().size
        offline.removeOfflineTrack("t1")
        assertTrue(AndroidHost.runUntil(5000) { updates().size > heard })
        assertEquals(emptyList<String>(), ids(updates().last()))
        assertFalse(OfflineVault.fileForTrack(act, "t1").exists())
        assertFalse(OfflineVault.artFileForTrack(act, "t1").exists())
        // After removal, the artwork request is no longer intercepted.
        assertNull(artRequest(json))
        assertEquals("[]", OfflineVault.getTracksJson(act))
    }

    @Test
    fun artworkRequestOfSavedTrackIsAnsweredFromVault() {
        val json = track("t1").also { download(it) }
        val response = artRequest(json)!!
        assertEquals("image/jpeg", response.mimeType)
        assertEquals("art of t1", response.data.readBytes().decodeToString())
    }

    @Test
    fun savedTrackPlaysOfflineFromStartAndAfterSeek() {
        download(track("t1", 2.0))
        val requests = backend.requestLog().size
        val pcm = ByteArrayOutputStream()
        // Collects every PCM buffer the player writes to an AudioTrack, locked so the reads below
        // see a whole buffer.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> synchronized(pcm) { pcm.write(bytes) } }
        fun written() = synchronized(pcm) { pcm.toByteArray() }
        fun ended() = RecordingWebView.snapshots().count { it.optBoolean("ended") }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val player = failStartPage()
            // The only row is t1; clicking it plays from the start until a playback snapshot
            // reports ended.
            player.rows().single().performClick()
            assertTrue(AndroidHost.runUntil(30000) { ended() == 1 })
            // The written PCM must equal the file minus its 44-byte header.
            val data = audio.getValue("t1").let { it.copyOfRange(44, it.size) }
            val first = written()
            assertArrayEquals(data, first)
            // 500 ms is byte 44 + 8000 of the file, 12 bytes into a cipher block.
            val bar = player.tree().filterIsInstance<SeekBar>().single()
            bar.progress = 500
            // The seek is triggered through the bar's onStopTrackingTouch, as a finished drag
            // would.
            shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
            assertTrue(AndroidHost.runUntil(30000) { ended() == 2 })
            // Only bytes written after the first run are compared, against the data from byte 8000
            // on.
            assertArrayEquals(data.copyOfRange(8000, data.size), written().let { it.copyOfRange(first.size, it.size) })
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
        // Playback added no backend requests.
        assertEquals(requests, backend.requestLog().size)
    }

    @Test
    fun offlinePlayerListsTracksPlaysQueueSendsCommandsAndRemoves() {
        for (id in listOf("t1", "t2", "t3")) download(track(id))
        val player = failStartPage()
        assertEquals(View.VISIBLE, player.visibility)
        val rows = player.rows()
        // Rows list the newest download first.
        assertEquals(listOf("Song t3", "Song t2", "Song t1"), rows.map(::title))
        sentIntents()
        // rows[1] is Song t2: the click sends PLAY_TRACK with its rxoffline URL, then SET_QUEUE
        // holding t1 and t3; the three controls add TOGGLE, NEXT and PREV, each intent carrying
        // the IPC token.
        rows[1].performClick()
        for (control in listOf("Play/Pause", "Next", "Prev")) player.button(control).performClick()
        val sent = sentIntents()
        assertEquals(listOf("PLAY_TRACK", "SET_QUEUE", "TOGGLE", "NEXT", "PREV"),
            sent.map { it.action!!.removePrefix("com.zalnoria.app.") })
        assertTrue(sent.all { it.getStringExtra("extra_ipc_token") == ZalnoriaMediaService.IPC_TOKEN })
        assertEquals("rxoffline://t2", JSONObject(sent[0].getStringExtra("extra_json")!!).getString("streamUrl"))
        val queue = JSONArray(sent[1].getStringExtra("extra_json"))
        assertEquals(listOf("t1", "t3"), List(queue.length()) { queue.getJSONObject(it).getString("id") })
        // Removing the top row, t3, deletes its file, and the list is rebuilt without it.
        rows[0].button("Remove").performClick()
        assertFalse(OfflineVault.fileForTrack(act, "t3").exists())
        assertEquals(listOf("Song t2", "Song t1"), player.rows().map(::title))
    }

    @Test
    fun retryOnlineReloadsStartPageOnlyWhenNetworkIsBack() {
        setNetwork(validated = false)
        val player = failStartPage()
        val web = shadowOf(act.webView())
        // The player's second TextView carries the network status.
        fun status() = player.tree().filterIsInstance<TextView>()[1].text.toString()
        assertTrue(status().startsWith("You are offline"))
        player.button("Retry online").performClick()
        assertEquals("No internet connection yet.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, player.visibility)
        // Retry without a validated network keeps the player up and loads nothing new, so the
        // WebView stays on about:blank.
        assertEquals("about:blank", web.lastLoadedUrl)
        setNetwork(validated = true)
        // onAvailable is invoked by hand on each registered callback, so the player sees the
        // network return.
        shadowOf(cm()).networkCallbacks.forEach { it.onAvailable(cm().activeNetwork!!) }
        assertTrue(status().startsWith("Network is back"))
        player.button("Retry online").performClick()
        assertEquals(View.GONE, player.visibility)
        assertEquals("https://musicapp.example/new", web.lastLoadedUrl)
    }

    @Test
    fun secondDownloadOfSameTrackWhileOneRunsIsSkipped() {
        val json = track("t1")
        // The existing hook is kept and called first, so updates still reach the page.
        val push = OfflineVault.onDownloadStarted
        var starts = 0
        var second: String? = "not run"
        // While the first download holds the track, the same download is asked for again.
        OfflineVault.onDownloadStarted = {
            push?.invoke()
            if (++starts == 1) second = OfflineVault.downloadAndEncryptTrack(act, json.toString())
        }
        // The nested call made from the first start must return null without starting, so starts
        // stays 1 and the stream is fetched once.
        assertFalse(download(json).has("error"))
        assertEquals(1, starts)
        assertNull(second)
        assertEquals(1, streamGets("t1"))
    }

    @Test
    fun failedChunkLeavesNoNewFileAndKeepsAnEarlierCopy() {
        // Fails one stream request: the download reports HTTP 503, leaves offline_vault empty and
        // the index at [].
        backend.failRequests("/api/stream/t1", 1)
        assertEquals("HTTP 503", download(track("t1")).getString("error"))
        assertEquals(emptyList<String>(), File(act.filesDir, "offline_vault").list()!!.toList())
        assertEquals("[]", OfflineVault.getTracksJson(act))
        RecordingWebView.scripts.clear()
        download(track("t1")) // saved; a failed download again keeps that copy
        RecordingWebView.scripts.clear()
        // Same id, same seeded bytes; a second failure must keep the saved copy, still listed and
        // still decrypting to the original audio.
        backend.failRequests("/api/stream/t1", 1)
        offline.downloadTrackJson(track("t1").toString())
        assertTrue(AndroidHost.runUntil(120000) { updates().any { it.has("error") } })
        assertEquals(listOf("t1"), ids(updates().last()))
        assertArrayEquals(audio.getValue("t1"), decrypt("t1", 0))
    }

    @Test
    fun serverIgnoringRangeStillCompletes() {
        // The backend answers with the whole file whatever the Range, so one stream GET must be
        // enough.
        backend.setIgnoreRange(true)
        assertFalse(download(track("t1")).has("error"))
        assertEquals(1, streamGets("t1"))
        assertArrayEquals(audio.getValue("t1"), decrypt("t1", 0))
    }

    @Test
    fun decryptsFromOffsetInsideBlockAcrossCounterCarry() {
        download(track("t1"))
        // The file starts with the plain IV; start 5 bytes into the block where its last byte wraps.
        val low = OfflineVault.fileForTrack(act, "t1").readBytes()[15].toInt() and 0xff
        // Block 256 - low is the first whose counter's last byte wraps; with low 250, from is 16 *
        // 6 + 5 = 101, in block 6, and 250 + 6 overflows to 0.
        val from = 16 * (256 - low) + 5
        audio.getValue("t1").let { assertArrayEquals(it.copyOfRange(from, it.size), decrypt("t1", from.toLong())) }
    }
}

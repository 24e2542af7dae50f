/*
 * Offline player screen shown when the web page cannot load: a network status line, the vault's
 * saved tracks, a seek bar and word-labelled buttons. Buttons (Remove aside) click through
 * PlayerClickListener into the static handlers below; playback goes out through the callbacks.
 */
package com.zalnoria.app

import android.content.Context
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

class OfflinePlayerView(
    context: Context,
    private val onPlayQueue: (List<OfflineTrackItem>, Int) -> Unit,
    private val onToggle: () -> Unit,
    private val onNext: () -> Unit,
    private val onPrev: () -> Unit,
    /** Takes the seek target in milliseconds. */
    private val onSeek: (Long) -> Unit,
    private val onRemoveTrack: (String) -> Unit,
    private val onRetryOnline: () -> Unit,
) : FrameLayout(context) {

    /** Saved tracks as last loaded by refreshTracks, in list order. */
    var tracks: List<OfflineTrackItem> = emptyList()
        private set

    /** Kept by id so a refresh cannot move it onto another track. */
    private var currentId: String? = null

    /** Index in tracks of the track last started here, or -1. */
    val currentIndex: Int get() = tracks.indexOfFirst { it.id == currentId }

    private val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val statusText = label("", 14f, DIM)
    private val listColumn = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val listScroll = ScrollView(context).apply { addView(listColumn) }
    private val seekBar = SeekBar(context)

    init {
        setBackgroundColor(0xFF0A0A0C.toInt())
        column.setPadding(dp(16), dp(16), dp(16), dp(16))
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        column.addView(label("Offline player", 22f, LIGHT))
        column.addView(statusText)
        column.addView(listScroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        column.addView(seekBar)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) = Unit
            override fun onStartTrackingTouch(bar: SeekBar) = Unit
            override fun onStopTrackingTouch(bar: SeekBar) = onSeek(bar.progress.toLong())
        })
        column.addView(buttonRow("Prev" to 2, "Play/Pause" to 0, "Next" to 1))
        column.addView(buttonRow("Shuffle" to 5, "Repeat" to 6, "Queue" to 7))
        column.addView(buttonRow("Retry online" to 3))
        setNetworkBackOnline(false)
        showCurrent(null)
    }

    /** Reloads the vault's saved tracks into the list. */
    fun refreshTracks() {
        tracks = OfflineTrackItem.loadAll(context)
        listColumn.removeAllViews()
        if (tracks.isEmpty()) listColumn.addView(label("No saved tracks yet.", 15f, DIM))
        tracks.forEachIndexed { index, track -> listColumn.addView(trackRow(track, index)) }
        if (currentIndex < 0) showCurrent(null)
    }

    fun setNetworkBackOnline(online: Boolean) {
        statusText.text = if (online) "Network is back. Tap Retry online to return."
        else "You are offline. Saved tracks play from this device."
    }

    private fun play(list: List<OfflineTrackItem>, index: Int) {
        val track = list.getOrNull(index) ?: return
        onPlayQueue(list, index)
        showCurrent(track)
    }

    /** The seek bar spans the current track's duration in ms. */
    private fun showCurrent(track: OfflineTrackItem?) {
        currentId = track?.id
        seekBar.progress = 0
        seekBar.max = ((track?.durationSec ?: 0.0) * 1000).toInt()
    }

    private fun trackRow(track: OfflineTrackItem, index: Int) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(6), 0, dp(6))
        tag = index
        setOnClickListener(PlayerClickListener(this@OfflinePlayerView, 4))
        val art = track.artPath?.let(BitmapFactory::decodeFile)
        addView(ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            if (art != null) setImageBitmap(art) else setBackgroundColor(0xFF26262C.toInt())
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, dp(12), 0)
            addView(label(track.title, 16f, LIGHT))
            addView(label(track.artist, 13f, DIM))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // No PlayerClickListener kind means remove, so Remove keeps its own listener.
        addView(button("Remove").apply { setOnClickListener { onRemoveTrack(track.id); refreshTracks() } })
    }

    private fun buttonRow(vararg controls: Pair<String, Int>) = LinearLayout(context).apply {
        for ((text, kind) in controls) addView(button(text).apply {
            setOnClickListener(PlayerClickListener(this@OfflinePlayerView, kind))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun button(text: String) = Button(context).apply {
        this.text = text; isAllCaps = false; setTextColor(LIGHT); setBackgroundColor(0xFF1E1E24.toInt())
    }

    private fun label(text: String, sizeSp: Float, color: Int) = TextView(context).apply {
        this.text = text; textSize = sizeSp; setTextColor(color)
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val LIGHT = 0xFFF2F2F5.toInt()
        private const val DIM = 0xFFA0A0AA.toInt()

        @JvmStatic fun onPlayPauseClick(view: OfflinePlayerView, clicked: View) = view.onToggle()
        @JvmStatic fun onNextClick(view: OfflinePlayerView, clicked: View) = view.onNext()
        @JvmStatic fun onPreviousClick(view: OfflinePlayerView, clicked: View) = view.onPrev()

        /** "Retry online": leaving the offline screen means going back online. */
        @JvmStatic fun onCloseClick(view: OfflinePlayerView, clicked: View) = view.onRetryOnline()

        /** A row's tag holds its index in tracks. */
        @JvmStatic fun onTrackClick(view: OfflinePlayerView, clicked: View) {
            (clicked.tag as? Int)?.let { view.play(view.tracks, it) }
        }

        @JvmStatic fun onShuffleClick(view: OfflinePlayerView, clicked: View) {
            if (view.tracks.isNotEmpty()) view.play(view.tracks.shuffled(), 0)
        }

        /** Replays the current track from its start; nothing without one. */
        @JvmStatic fun onRepeatClick(view: OfflinePlayerView, clicked: View) {
            view.currentIndex.takeIf { it >= 0 }?.let { view.play(view.tracks, it) }
        }

        /** Shows or hides the track list. */
        @JvmStatic fun onQueueClick(view: OfflinePlayerView, clicked: View) {
            view.listScroll.visibility = if (view.listScroll.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }
}

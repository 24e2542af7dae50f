/*
 * Drives periodic progress snapshots on the service handler, and the loop ends itself once
 * playback stops, so it must be posted again to restart.
 */
package com.zalnoria.app

// Emits a progress snapshot and re-posts itself every 450 ms while the player is playing.

internal class ProgressTicker(private val service: ZalnoriaMediaService) : Runnable {
    override fun run() {
        // This runs before the playing check, so one final snapshot reports the paused or stopped
        // position.
        service.emitSnapshot(false, null)
        // The player is lateinit and may not have been created yet.
        val playing = try {
            service.player.isPlaying
        } catch (e: UninitializedPropertyAccessException) {
            false
        }
        if (playing) {
            service.handler.postDelayed(this, 450L)
        }
    }
}

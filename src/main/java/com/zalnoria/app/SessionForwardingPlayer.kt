/*
 * Wraps the ExoPlayer given to the MediaSession so that controller commands run the service's own
 * bookkeeping around each player call. It advertises the transport commands even when the wrapped
 * player would not. Play, pause, skip and previous update service state (explicit-pause flag,
 * pending retry, paused retention, wake locks), act on the wrapped player, then emit a snapshot.
 * When the queue has no item to skip to, the request goes to the app through the static
 * onSessionAction callback, and nothing happens if that callback is null.
 */
package com.zalnoria.app

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

// Exposes play/pause, stop and next/previous to the MediaSession and routes them through the service.

@OptIn(UnstableApi::class)
internal class SessionForwardingPlayer(
    private val service: ZalnoriaMediaService,
    player: ExoPlayer,
) : ForwardingPlayer(player) {

    /**
     * Advertised even when the wrapped player lacks the item or position, because seekToNext and
     * seekToPrevious fall back to onSessionAction; keep this list in sync with isCommandAvailable.
     */
    override fun getAvailableCommands(): Player.Commands =
        super.getAvailableCommands()
            .buildUpon()
            .add(Player.COMMAND_PLAY_PAUSE)
            .add(Player.COMMAND_PREPARE)
            .add(Player.COMMAND_STOP)
            .add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
            .add(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)
            .add(Player.COMMAND_SEEK_TO_NEXT)
            .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .add(Player.COMMAND_SEEK_TO_PREVIOUS)
            .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            .build()

    override fun isCommandAvailable(command: Int): Boolean {
        if (
            command == Player.COMMAND_PLAY_PAUSE ||
            command == Player.COMMAND_PREPARE ||
            command == Player.COMMAND_STOP ||
            command == Player.COMMAND_SEEK_TO_DEFAULT_POSITION ||
            command == Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM ||
            command == Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM ||
            command == Player.COMMAND_SEEK_TO_PREVIOUS ||
            command == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM ||
            command == Player.COMMAND_SEEK_TO_NEXT
        ) return true
        // Any command outside the list above keeps the wrapped player's answer.
        return super.isCommandAvailable(command)
    }

    /**
     * A session stop only pauses, so the player keeps its items and position and runs the same
     * bookkeeping as pause.
     */
    override fun stop() {
        pause()
    }

    override fun play() {
        service.userPausedExplicitly = false
        service.cancelPendingRetry()
        service.clearPausedRetention(autoRebuild = true)
        service.promoteCurrentTrackToForeground()
        service.acquireWakeLocks(force = true)
        // Play after the current item has ended restarts that item from position 0.
        if (wrappedPlayer.playbackState == Player.STATE_ENDED) {
            wrappedPlayer.seekTo(0L)
        }
        // An idle or ended player has to be prepared again before it can play.
        if (wrappedPlayer.playbackState == Player.STATE_IDLE ||
            wrappedPlayer.playbackState == Player.STATE_ENDED
        ) {
            wrappedPlayer.prepare()
        }
        // Playback starts only after the service state above is set, and the snapshot emitted next
        // reflects the new state.
        super.play()
        service.emitSnapshot(false, null)
    }

    override fun pause() {
        service.userPausedExplicitly = true
        service.cancelPendingRetry()
        service.markPausedRetention()
        // Released here too: a pause while buffering changes no isPlaying, so the listener would
        // keep the wake lock.
        service.releaseWakeLocks()
        super.pause()
        service.emitSnapshot(false, null)
    }

    /**
     * Both values go through play or pause, so a controller that sets playWhenReady gets the same
     * side effects as one that calls play or pause.
     */
    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (playWhenReady) {
            play()
        } else {
            pause()
        }
    }

    override fun seekToNext() {
        service.userPausedExplicitly = false
        service.cancelPendingRetry()
        service.clearPausedRetention(autoRebuild = true)
        if (wrappedPlayer.hasNextMediaItem()) {
            // This calls super.seekToNextMediaItem, not the override, because the override calls
            // back into seekToNext and would recurse forever.
            super.seekToNextMediaItem()
            // Skipping while paused starts playback of the new item.
            if (!wrappedPlayer.playWhenReady) {
                wrappedPlayer.prepare()
                wrappedPlayer.play()
            }
            service.promoteCurrentTrackToForeground()
            service.acquireWakeLocks(force = true)
            service.emitSnapshot(false, null)
        } else {
            // At the end of the queue the app decides what "next" means.
            ZalnoriaMediaService.onSessionAction?.invoke("next")
        }
    }

    /**
     * Routed through seekToNext so both entry points share the same logic and fallback.
     */
    override fun seekToNextMediaItem() {
        seekToNext()
    }

    override fun seekToPrevious() {
        service.userPausedExplicitly = false
        service.cancelPendingRetry()
        service.clearPausedRetention(autoRebuild = true)
        // Past 3.5 s the current item restarts, and at or below it the player goes to the previous
        // item; for example, at 5000 ms it seeks to 0, and at 2000 ms it moves to the previous
        // item.
        if (wrappedPlayer.currentPosition > 3_500L) {
            service.lastSeekAtMs = System.currentTimeMillis()
            wrappedPlayer.seekTo(0L)
            // The extra 0L matches the position just sought to.
            service.emitSnapshot(false, null, 0L)
        } else if (wrappedPlayer.hasPreviousMediaItem()) {
            // This calls super for the same reason as in seekToNext, to avoid recursion.
            super.seekToPreviousMediaItem()
            if (!wrappedPlayer.playWhenReady) {
                wrappedPlayer.prepare()
                wrappedPlayer.play()
            }
            service.promoteCurrentTrackToForeground()
            service.acquireWakeLocks(force = true)
            service.emitSnapshot(false, null)
        } else {
            ZalnoriaMediaService.onSessionAction?.invoke("prev")
        }
    }

    override fun seekToPreviousMediaItem() {
        seekToPrevious()
    }
}

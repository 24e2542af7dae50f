/*
 * Reacts to Media3 player events on behalf of the media service, keeping its shared state in step
 * with playback: retry counters, the explicit-pause flag, the network-recovery flag, wake locks,
 * the progress ticker and the autoplay queue. Playback errors near a track's end count as
 * completion. Other errors schedule delayed retries through the service handler, each run by
 * runScheduledRetry. That retry may swap in a freshly resolved or non-HLS URI before it seeks
 * back and resumes. Every handler finishes by emitting a snapshot so listeners see the new
 * state.
 */
package com.zalnoria.app

import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlayerListener(private val service: ZalnoriaMediaService) : Player.Listener {
    companion object {
        /**
         * Runs a scheduled retry: attempt is the retry attempt number (1 to 5) and resumePositionMs
         * is the position in milliseconds to resume from.
         */
        fun runScheduledRetry(service: ZalnoriaMediaService, attempt: Int, resumePositionMs: Long) {
            // The runnable calling this is already running, so it is no longer pending and must
            // not be cancelled later.
            service.pendingRetryRunnable = null
            if (service.player != null && !service.userPausedExplicitly) {
                val currentMediaItem = service.player.currentMediaItem
                val idStr = currentMediaItem?.mediaId?.trim() ?: ""
                val uriStr = currentMediaItem?.localConfiguration?.uri?.toString() ?: ""
                // From the second attempt on, online tracks get a freshly resolved stream URL.
                if (attempt >= 2 && currentMediaItem != null && idStr.isNotBlank() && !uriStr.startsWith("rxoffline://") && !uriStr.startsWith("rxtrack://")) {
                    // URL resolution runs on the autoplay executor, off the handler thread. The
                    // player is touched only after posting back to the handler.
                    service.autoplayExecutor.execute {
                        val resolved = service.resolveStreamUrlForTrackId(idStr)
                        service.handler.post {
                            if (service.player != null && !service.userPausedExplicitly) {
                                try {
                                    val index = service.player.currentMediaItemIndex
                                    if (resolved != null && index >= 0) {
                                        val curr = service.player.currentMediaItem
                                        // The track may have changed while resolving. The swap
                                        // happens only if the same mediaId is still current.
                                        if (curr?.mediaId == idStr) {
                                            // The MIME type is cleared so a type tied to the old
                                            // stream is not applied to the new URI.
                                            val alternative = currentMediaItem.buildUpon().setUri(resolved).setMimeType(null).build()
                                            service.player.replaceMediaItem(index, alternative)
                                            // The swap reports a media item transition, which
                                            // resets the retry count; this attempt still counts.
                                            service.bgRetryCount = attempt
                                        }
                                    }
                                    // The seek back is for the same track only, but resume
                                    // happens either way, including when resolution returned
                                    // null, so a track chosen meanwhile starts where it is.
                                    if (service.player.currentMediaItem?.mediaId == idStr) service.player.seekTo(resumePositionMs)
                                    service.player.prepare()
                                    service.player.play()
                                } catch (_: Throwable) {}
                            }
                        }
                    }
                    // Returning here keeps the synchronous retry below from also running for this
                    // attempt.
                    return
                }
                try {
                    // Fall back from HLS to a plain stream on repeated failures.
                    if (attempt >= 2 && currentMediaItem != null && uriStr.contains("hls=1")) {
                        // For example, a URI containing "hls=1" has it rewritten to "hls=0", and
                        // every other part of the URI stays the same.
                        val nonHlsUri = uriStr.replace("hls=1", "hls=0")
                        val alt = currentMediaItem.buildUpon().setUri(nonHlsUri).setMimeType(null).build()
                        val index = service.player.currentMediaItemIndex
                        if (index >= 0) service.player.replaceMediaItem(index, alt)
                        // As above, the swap's transition must not reset the retry count.
                        service.bgRetryCount = attempt
                    }
                    service.player.seekTo(resumePositionMs)
                    service.player.prepare()
                    service.player.play()
                } catch (_: Throwable) {}
            }
        }
    }

    override fun onAudioSessionIdChanged(audioSessionId: Int) {
        service.applyEqualizerAndEffects()
    }

    /**
     * The state is taken from isEffectivePlaying rather than the isPlaying argument.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val effectivePlaying = service.isEffectivePlaying()
        ZalnoriaMediaService.isActivePlaying = effectivePlaying
        // The ticker is always removed before it is posted, so repeated play events never leave
        // two tickers running.
        service.handler.removeCallbacks(service.progressTicker)
        if (effectivePlaying) {
            service.acquireWakeLocks()
            service.handler.post(service.progressTicker)
        } else {
            // While playback is still requested, for example during buffering, the wake locks stay
            // held.
            if (!service.player.playWhenReady) {
                service.releaseWakeLocks()
            }
        }
        service.emitSnapshot(false, null)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // A new track starts with a fresh retry budget and a fresh count of empty autoplay
        // fetches.
        service.bgRetryCount = 0
        service.consecutiveEmptyAutoplayFetches = 0
        service.cancelPendingRetry()
        service.recordPlayedTrack(mediaItem)
        service.prewarmArtworkUri(mediaItem?.mediaMetadata?.artworkUri?.toString())
        if (service.player.playWhenReady) {
            service.acquireWakeLocks(true)
        }
        val idx = service.player.currentMediaItemIndex
        val count = service.player.mediaItemCount
        // For example, with 10 items at index 6 there are 3 items left, which is at most 4, so
        // more autoplay tracks are fetched ahead of time.
        var remaining = (count - 1) - idx
        if (remaining < 0) {
            remaining = 0
        }
        if (service.nativeAutoplayEnabled && !service.userPausedExplicitly && service.player.repeatMode == Player.REPEAT_MODE_OFF && remaining <= 4) {
            service.fetchNativeAutoplayIfNeeded(false)
        }
        service.emitSnapshot(false, null)
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Only user, remote-controller and noisy-audio pauses count as explicit. Other pause
        // reasons leave the flag unchanged, so retries and recovery stay allowed.
        val isPausedAction = !playWhenReady && (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)
        if (isPausedAction) {
            service.userPausedExplicitly = true
            service.cancelPendingRetry()
            service.markPausedRetention()
        } else if (playWhenReady) {
            service.userPausedExplicitly = false
            service.clearPausedRetention(false)
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Buffering only takes wake locks and emits no snapshot.
        if (playbackState == Player.STATE_BUFFERING) {
            if (service.player.playWhenReady) {
                service.acquireWakeLocks()
            }
            return
        }
        if (playbackState == Player.STATE_READY) {
            service.bgRetryCount = 0
            service.pendingNetworkRecovery = false
            service.consecutiveEmptyAutoplayFetches = 0
            service.lastActivityElapsedMs = SystemClock.elapsedRealtime()
            if (service.player.playWhenReady) {
                service.acquireWakeLocks(true)
            }
            service.applyEqualizerAndEffects()
            service.emitSnapshot(false, null)
            return
        }
        if (playbackState == Player.STATE_ENDED) {
            service.cancelPendingRetry()
            // Autoplay continues only when there is a seed title and fewer than two fetches in a
            // row came back empty. Otherwise playback stops for good. An idle state falls through
            // every branch and does nothing.
            if (service.nativeAutoplayEnabled && !service.userPausedExplicitly && service.player.repeatMode == Player.REPEAT_MODE_OFF && service.lastSeedTitle.isNotBlank() && service.consecutiveEmptyAutoplayFetches < 2) {
                service.acquireWakeLocks(true)
                service.emitSnapshot(false, null)
                service.fetchNativeAutoplayIfNeeded(true)
            } else {
                ZalnoriaMediaService.isActivePlaying = false
                service.handler.removeCallbacks(service.progressTicker)
                service.releaseWakeLocks()
                service.emitSnapshot(true, null)
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        val pos = Math.max(0L, service.player.currentPosition)
        val dur = service.player.duration
        // An error within the last ten seconds is treated as the end of the track.
        val songFinished = dur > 10000L && dur - pos <= 10000L
        if (songFinished) {
            service.cancelPendingRetry()
            if (service.player.repeatMode == Player.REPEAT_MODE_ONE) {
                service.player.seekTo(0L)
                service.player.prepare()
                service.player.play()
                service.emitSnapshot(false, null, 0L)
            } else {
                ZalnoriaMediaService.isActivePlaying = false
                service.handler.removeCallbacks(service.progressTicker)
                service.releaseWakeLocks()
                service.emitSnapshot(true, null)
            }
            return
        }
        // The check runs before the increment, so at most five retries are scheduled until a
        // transition or ready state resets the count.
        if (!service.userPausedExplicitly && service.player.playWhenReady && service.bgRetryCount < 5) {
            service.bgRetryCount++
            val retryAttempt = service.bgRetryCount
            service.pendingNetworkRecovery = true
            try {
                // Pooled connections are dropped so the retry opens fresh ones.
                service.okHttpClient.connectionPool.evictAll()
            } catch (_: Throwable) {}
            service.cancelPendingRetry()
            val delays = longArrayOf(400L, 1000L, 1800L, 2800L, 4000L)
            // Attempts 1 to 5 wait 400, 1000, 1800, 2800 and 4000 ms. Any other count would wait
            // 3000 ms.
            val delay = if (retryAttempt >= 1 && retryAttempt <= 5) delays[retryAttempt - 1] else 3000L
            // The position is captured now, because it may change before the delayed retry runs.
            val retry = Runnable {
                runScheduledRetry(service, retryAttempt, pos)
            }
            service.pendingRetryRunnable = retry
            service.handler.postDelayed(retry, delay)
            service.emitSnapshot(false, null)
        } else {
            // This is computed before playWhenReady is cleared, so it records whether playback was
            // wanted when retries ran out. The network callback uses it to resume later.
            service.pendingNetworkRecovery = !service.userPausedExplicitly && service.player.playWhenReady
            ZalnoriaMediaService.isActivePlaying = false
            service.player.playWhenReady = false
            // The listener hears that as a user pause only after this handler returns, so the flag
            // is put back afterwards; otherwise the network callback would never resume.
            val pausedExplicitly = service.userPausedExplicitly
            service.handler.post { service.userPausedExplicitly = pausedExplicitly }
            service.handler.removeCallbacks(service.progressTicker)
            service.releaseWakeLocks()
            service.emitSnapshot(false, "Unable to stream audio. Tap Play to retry.")
        }
    }
}

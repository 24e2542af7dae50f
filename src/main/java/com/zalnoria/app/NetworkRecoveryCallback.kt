/*
 * Resumes playback after connectivity returns, provided an earlier playback error set the
 * service's pending-recovery flag. Network callbacks can arrive more than once, but every one
 * posts the same recovery to the service handler, which clears the flag first. So only the first
 * call that finds the flag set restarts the player, and later calls return early.
 */
package com.zalnoria.app

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class NetworkRecoveryCallback(private val service: ZalnoriaMediaService) : ConnectivityManager.NetworkCallback() {
    companion object {
        fun runNetworkRecovery(service: ZalnoriaMediaService) {
            // Recovery is skipped when the user paused, when no recovery is pending, or when there
            // is nothing to play.
            if (service.player == null || service.userPausedExplicitly || !service.pendingNetworkRecovery || service.player.currentMediaItem == null) {
                return
            }

            service.pendingNetworkRecovery = false
            service.cancelPendingRetry()
            try {
                service.okHttpClient.connectionPool.evictAll()
            } catch (_: Throwable) {}
            // A fresh retry budget lets the player error handler retry again if the stream still
            // fails.
            service.bgRetryCount = 0
            val position = Math.max(0L, service.player.currentPosition)
            // Seeking to the current position and then preparing restarts the stream at the same
            // point.
            service.player.seekTo(position)
            service.player.prepare()
            service.player.playWhenReady = true
            service.player.play()
            service.emitSnapshot(false, null)
        }
    }

    private fun triggerNetworkRecovery() {
        // Network callbacks arrive on a connectivity thread, so the player is touched only after
        // posting to the handler.
        service.handler.post(ServiceRunnable(service, 1))
    }

    override fun onAvailable(network: Network) {
        triggerNetworkRecovery()
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        // Recovery waits until the network both offers internet access and is validated.
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            triggerNetworkRecovery()
        }
    }
}

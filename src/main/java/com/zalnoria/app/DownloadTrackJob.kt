/*
 * A suspending MainActivity extension that runs the vault download on the caller's dispatcher and
 * then passes the vault's return value to the web layer.
 */
package com.zalnoria.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears the offline state, downloads and encrypts the track, then pushes the result on the main thread. */
internal suspend fun MainActivity.downloadTrackAndPush(json: String) {
    pushOfflineStateToWeb(null)
    val err = OfflineVault.downloadAndEncryptTrack(this@downloadTrackAndPush, json)
    // Only the final push switches to the main dispatcher; the download itself stays on the
    // caller's context.
    withContext(Dispatchers.Main) {
        pushOfflineStateToWeb(err)
    }
}

/*
 * One saved track as the offline player screen lists and plays it, read from the offline vault's
 * index with its local artwork file resolved.
 */
package com.zalnoria.app

import android.content.Context
import org.json.JSONArray

/** artPath is the absolute path of the track's artwork in the vault, or null when none exists. */
data class OfflineTrackItem(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val durationSec: Double,
    val artPath: String?,
) {
    companion object {
        /** The vault's saved tracks, newest first; blank ids are skipped. */
        fun loadAll(context: Context): List<OfflineTrackItem> {
            val array = JSONArray(OfflineVault.getTracksJson(context))
            return (0 until array.length()).mapNotNull { i ->
                val obj = array.optJSONObject(i) ?: return@mapNotNull null
                val id = obj.optString("id", "").ifBlank { return@mapNotNull null }
                val art = OfflineVault.artFileForTrack(context, id)
                OfflineTrackItem(id, obj.optString("title"), obj.optString("artist"), obj.optString("album"),
                    obj.optDouble("duration", 0.0), art.takeIf { it.isFile }?.absolutePath)
            }
        }
    }
}

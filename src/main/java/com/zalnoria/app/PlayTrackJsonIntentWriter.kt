/*
 * Stores the playTrack JSON string in a passed Intent under the extra_json key, as an (Intent) ->
 * Unit callback.
 */
package com.zalnoria.app

import android.content.Intent

/** JS bridge playTrack json extra. */
private class PlayTrackJsonIntentWriter(private val json: String) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("extra_json", json)
    }
}

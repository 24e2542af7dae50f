/*
 * Stores the setPlaybackOptions JSON in a passed Intent under extra_json, so an Intent holds only
 * one such payload.
 */
package com.zalnoria.app

import android.content.Intent

/** JS bridge setPlaybackOptions json extra. */
private class SetPlaybackOptionsJsonIntentWriter(private val json: String) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("extra_json", json)
    }
}

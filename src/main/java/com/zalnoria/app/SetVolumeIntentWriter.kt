/*
 * Stores the volume as a Float extra named extra_volume on a passed Intent.
 */
package com.zalnoria.app

import android.content.Intent

/** JS bridge setVolume extra. */
private class SetVolumeIntentWriter(private val volume: Float) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("extra_volume", volume)
    }
}

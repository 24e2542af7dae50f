/*
 * Stores a seek position in milliseconds, as a Long, in a passed Intent under extra_position_ms.
 */
package com.zalnoria.app

import android.content.Intent

/** JS bridge seekTo positionMs extra. */
private class SeekToIntentWriter(private val positionMs: Long) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("extra_position_ms", positionMs)
    }
}

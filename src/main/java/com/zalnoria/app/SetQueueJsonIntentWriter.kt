/*
 * Stores the setQueue JSON string in a passed Intent under the shared extra_json key.
 */
package com.zalnoria.app

import android.content.Intent

/** JS bridge setQueue json extra. */
private class SetQueueJsonIntentWriter(private val json: String) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("extra_json", json)
    }
}

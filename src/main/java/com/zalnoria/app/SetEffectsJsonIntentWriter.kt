/*
 * Stores the setEffects JSON string in a passed Intent under extra_json, the same key the other
 * JSON writers use.
 */
package com.zalnoria.app

import android.content.Intent

/** JS bridge setEffects json extra. */
private class SetEffectsJsonIntentWriter(private val json: String) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("extra_json", json)
    }
}

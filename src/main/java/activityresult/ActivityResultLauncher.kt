/*
 * Returned by ActivityResultRegistry.register: launch starts a request under the key's request
 * code through the registry, and unregister gives the key up.
 */
package activityresult

import androidx.activity.result.contract.ActivityResultContract

/**
 * kind is the constant the registry passes for the kind of launcher it builds; nothing reads it.
 */
class ActivityResultLauncher<I>(
    val registry: ActivityResultRegistry,
    val key: String,
    val contract: ActivityResultContract<I, *>,
    val kind: Int
) {
    fun launch(input: I) {
        val requestCode = registry.keyToRequestCode[key] ?: throw IllegalStateException(
            "Attempting to launch an unregistered ActivityResultLauncher with contract " +
                "$contract and input $input. You must ensure the ActivityResultLauncher is " +
                "registered before calling launch()."
        )
        // The key counts as waiting for a result from here on, so dispatchResult delivers to it.
        registry.registeredKeys.add(key)
        try {
            registry.launch(requestCode, contract, input)
        } catch (e: Exception) {
            // Nothing was launched, so no result is awaited.
            registry.registeredKeys.remove(key)
            throw e
        }
    }

    fun unregister() {
        registry.unregister(key)
    }
}

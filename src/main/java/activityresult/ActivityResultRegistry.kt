/*
 * Maps string keys to unique request codes, keeps the callback registered for each key, and routes
 * incoming results to it. When no callback is active, a result is stored as a raw ActivityResult
 * in pendingBundle until register or a lifecycle start delivers it. A subclass supplies launch.
 * unregister undoes register and the lifecycle wiring, but it keeps the request code for keys
 * still in registeredKeys.
 */
package activityresult

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.os.BundleCompat

abstract class ActivityResultRegistry {
    /**
     * This map and keyToRequestCode form one two-way mapping, and they are only written together
     * in reserveRequestCode and unregister.
     */
    val requestCodeToKey = linkedMapOf<Int, String>()
    val keyToRequestCode = linkedMapOf<String, Int>()
    val keyToLifecycleHolder = linkedMapOf<String, LifecycleHolder>()

    val registeredKeys = arrayListOf<String>()
    @Transient
    val keyToCallbackEntry = linkedMapOf<String, CallbackEntry<*, *>>()
    /**
     * Holds outputs that are already parsed, unlike pendingBundle, which holds unparsed
     * ActivityResults.
     */
    val pendingResults = linkedMapOf<String, Any?>()
    val pendingBundle = Bundle()

    abstract fun <I> launch(
        requestCode: Int,
        contract: ActivityResultContract<I, *>,
        input: I
    )
    
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // This returns false only for an unknown request code, and once a code is known the result
        // is always either delivered or stored.
        val key = requestCodeToKey[requestCode] ?: return false
        val entry = keyToCallbackEntry[key]
        if (entry?.callback != null && registeredKeys.contains(key)) {
            @Suppress("UNCHECKED_CAST")
            (entry.callback as ActivityResultCallback<Any?>).onActivityResult(
                entry.contract.parseResult(
                    resultCode,
                    data
                )
            )
            // Each delivery consumes the key, so a second result for the same code would be stored
            // rather than delivered.
            registeredKeys.remove(key)
            return true
        }
        // No callback is waiting: keep the raw result until one registers.
        pendingResults.remove(key)
        // A later result for the same key replaces an earlier stored one.
        pendingBundle.putParcelable(key, ActivityResult(data, resultCode))
        return true
    }

    fun unregister(key: String) {
        // Keys still waiting for a result keep their request code.
        if (!registeredKeys.contains(key)) {
            // Removing the code from both maps keeps the two-way mapping consistent.
            keyToRequestCode.remove(key)?.let { requestCode ->
                requestCodeToKey.remove(requestCode)
            }
        }
        keyToCallbackEntry.remove(key)
        if (pendingResults.containsKey(key)) {
            Log.w(
                "ActivityResultRegistry",
                "Dropping pending result for request $key: ${pendingResults[key]}"
            )
            pendingResults.remove(key)
        }
        if (pendingBundle.containsKey(key)) {
            Log.w(
                "ActivityResultRegistry",
                "Dropping pending result for request $key: ${BundleCompat.getParcelable(pendingBundle, key, ActivityResult::class.java)}"
            )
            pendingBundle.remove(key)
        }
        val lifecycleHolder = keyToLifecycleHolder[key]
        if (lifecycleHolder != null) {
            val observers = lifecycleHolder.observers
            for (observer in observers) {
                lifecycleHolder.lifecycle.removeObserver(observer)
            }
            observers.clear()
            keyToLifecycleHolder.remove(key)
        }
    }

    /**
     * The result is delivered to the callback immediately when a stored result already exists for
     * the key, before the launcher is returned; that is the only way the callback runs inside this
     * call.
     */
    fun <I, O> register(
        key: String,
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        // Re-registering a key keeps its existing request code.
        reserveRequestCode(key)
        // This replaces any earlier callback for the key.
        keyToCallbackEntry[key] = CallbackEntry(contract, callback)

        // Deliver a result that arrived before this key was registered.
        if (pendingResults.containsKey(key)) {
            val parsedResult = pendingResults[key]
            pendingResults.remove(key)
            @Suppress("UNCHECKED_CAST")
            callback.onActivityResult(parsedResult as O)
        }

        val pendingResult =
            BundleCompat.getParcelable(pendingBundle, key, ActivityResult::class.java)
        if (pendingResult != null) {
            pendingBundle.remove(key)
            callback.onActivityResult(contract.parseResult(pendingResult.resultCode, pendingResult.data))
        }

        return ActivityResultLauncher(this, key, contract, 1)
    }

    fun reserveRequestCode(key: String) {
        // The code is only drawn once per key, which keeps the same code across registrations.
        if (keyToRequestCode[key] != null) {
            return
        }

        // Draws random codes until one is not mapped to a key yet.
        val iterator = generateSequence(RequestCodeGenerator).constrainOnce().iterator()
        while (iterator.hasNext()) {
            val requestCode = iterator.next()
            // A code that is already mapped to another key is skipped, and the loop draws again.
            if (!requestCodeToKey.containsKey(requestCode)) {
                requestCodeToKey[requestCode] = key
                keyToRequestCode[key] = requestCode
                return
            }
        }
        // This is only reached if the generator sequence runs out.
        throw NoSuchElementException("Sequence contains no element matching the predicate.")
    }
}

/*
 * Ties one registered key to its owner's lifecycle. On each start it installs the callback and
 * flushes any result that was stored meanwhile, on stop it removes the callback so arriving
 * results get stored, and on destroy it unregisters the key.
 */
package activityresult

import androidx.core.os.BundleCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract

class ResultLifecycleObserver<I, O>(
    val registry: ActivityResultRegistry,
    val requestKey: String,
    val callback: ActivityResultCallback<O>,
    val contract: ActivityResultContract<I, O>
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (Lifecycle.Event.ON_START == event) {
            // This runs on every start, so the entry is reinstalled after each stop.
            registry.keyToCallbackEntry[requestKey] = CallbackEntry(contract, callback)
            // Deliver a result that arrived while no callback was active.
            if (registry.pendingResults.containsKey(requestKey)) {
                // pendingResults hold values that are already parsed, so they are passed straight
                // to the callback without the contract.
                val parsedResult = registry.pendingResults[requestKey]
                registry.pendingResults.remove(requestKey)
                @Suppress("UNCHECKED_CAST")
                callback.onActivityResult(parsedResult as O)
            }

            // The bundle holds a raw ActivityResult, so it must go through contract.parseResult
            // first.
            val pendingResult =
                BundleCompat.getParcelable(registry.pendingBundle, requestKey, ActivityResult::class.java)
            if (pendingResult != null) {
                registry.pendingBundle.remove(requestKey)
                callback.onActivityResult(
                    contract.parseResult(
                        pendingResult.resultCode,
                        pendingResult.data
                    )
                )
            }
        } else if (Lifecycle.Event.ON_STOP == event) {
            // With the entry gone, dispatchResult stores later results in pendingBundle instead of
            // calling a stopped callback.
            registry.keyToCallbackEntry.remove(requestKey)
        } else if (Lifecycle.Event.ON_DESTROY == event) {
            // unregister also removes this observer from the lifecycle through the key's
            // LifecycleHolder.
            registry.unregister(requestKey)
        }
    }
}

/*
 * Pairs a lifecycle with the observers added to it for one key.
 */
package activityresult

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleHolder(
    val lifecycle: Lifecycle
) {
    /**
     * unregister removes each observer from the lifecycle, then clears this list.
     */
    val observers = arrayListOf<LifecycleEventObserver>()
}

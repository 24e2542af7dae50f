/*
 * The callback a registered key delivers its parsed result to. It is androidx's own result
 * callback (a fun interface with onActivityResult), so callbacks pass between the two registries.
 */
package activityresult

typealias ActivityResultCallback<O> = androidx.activity.result.ActivityResultCallback<O>

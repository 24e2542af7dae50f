/*
 * Says how a request is started (the Intent built from its input) and how the returned result
 * code and data Intent are turned into the output handed to the callback.
 */
package contract

import android.content.Context
import android.content.Intent

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(data: Intent?, resultCode: Int): O
}

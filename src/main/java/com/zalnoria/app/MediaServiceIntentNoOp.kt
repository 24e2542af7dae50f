/*
 * A stateless singleton callback that leaves the Intent unchanged, for dispatches that need no
 * extras.
 */
package com.zalnoria.app

import android.content.Intent

/** Default extras writer for media service dispatches; adds nothing. */
private object MediaServiceIntentNoOp : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
    }
}

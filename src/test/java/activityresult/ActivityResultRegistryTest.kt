/*
 * The registry: a launch and its parsed result, results stored while no callback is active, and
 * the result and request parcelables.
 */
package activityresult

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Binder
import android.os.Parcel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Drives ActivityResultRegistry with a registry whose launch only records the request code and the
 * contract's Intent, and with a contract that turns RESULT_OK into the Intent's "r" extra and
 * anything else into null. Every result lands in the results list through one shared callback, so
 * each test checks delivery by reading that list: straight after a launch, while a lifecycle owner
 * is stopped and then started, and across unregister and register of the same key. The last test
 * round-trips ActivityResult and IntentSenderRequest arrays through a Parcel.
 */
@RunWith(RobolectricTestRunner::class)
class ActivityResultRegistryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launched = arrayListOf<Pair<Int, Intent>>()
    /**
     * Overrides launch so nothing is started: each call appends the request code and the Intent
     * the contract builds, which the tests then feed back to dispatchResult.
     */
    private val registry = object : ActivityResultRegistry() {
        override fun <I> launch(requestCode: Int, contract: ActivityResultContract<I, *>, input: I) {
            launched += requestCode to contract.createIntent(app, input)
        }
    }
    private val contract = object : ActivityResultContract<String, String?>() {
        override fun createIntent(context: Context, input: String) = Intent("pick").putExtra("q", input)
        // Only RESULT_OK yields the "r" extra; any other code, or a null Intent, parses to null.
        override fun parseResult(resultCode: Int, intent: Intent?) =
            if (resultCode == Activity.RESULT_OK) intent?.getStringExtra("r") else null
    }
    private val results = arrayListOf<String?>()
    private val callback = ActivityResultCallback<String?> { results += it }

    private fun answer(r: String) = Intent().putExtra("r", r)

    @Test fun launchedRequestGetsItsParsedResult() {
        registry.register("pick", contract, callback).launch("song")
        val (code, intent) = launched.single()
        // The test requires the generated request code to be at least 0x10000.
        assertTrue(code >= 0x10000)
        assertEquals("song", intent.getStringExtra("q"))
        // dispatchResult returns true here because the key has an active callback that takes the
        // parsed result.
        assertTrue(registry.dispatchResult(code, Activity.RESULT_OK, answer("a.mp3")))
        assertEquals(listOf("a.mp3"), results)
    }

    @Test fun resultArrivingWhileStoppedIsDeliveredAtNextStart() {
        val owner = object : LifecycleOwner {
            val reg = LifecycleRegistry(this)
            override val lifecycle: Lifecycle get() = reg
        }
        // Builds the lifecycle registration by hand: a code reserved for "pick", a holder on the
        // owner's lifecycle with the observer in it, and the observer added to that lifecycle.
        val observer = ResultLifecycleObserver(registry, "pick", callback, contract)
        registry.reserveRequestCode("pick")
        registry.keyToLifecycleHolder["pick"] = LifecycleHolder(owner.reg).apply { observers += observer }
        owner.reg.addObserver(observer)
        owner.reg.currentState = Lifecycle.State.STARTED
        ActivityResultLauncher(registry, "pick", contract, 0).launch("song")
        // Moving back to CREATED stops the owner, so the result dispatched next is held instead of
        // reaching the callback.
        owner.reg.currentState = Lifecycle.State.CREATED
        registry.dispatchResult(launched.single().first, Activity.RESULT_OK, answer("b.mp3"))
        assertTrue(results.isEmpty())
        owner.reg.currentState = Lifecycle.State.STARTED
        assertEquals(listOf("b.mp3"), results)
        // DESTROYED must remove the key's holder and take the observer off the lifecycle.
        owner.reg.currentState = Lifecycle.State.DESTROYED
        assertTrue(registry.keyToLifecycleHolder.isEmpty())
        assertEquals(0, owner.reg.observerCount)
    }

    @Test fun storedResultWaitsForRegisterAndUnregisterDropsIt() {
        registry.register("pick", contract, callback).launch("song")
        val code = launched.single().first
        // As when the activity is recreated while the picker is open: the key keeps its code.
        registry.unregister("pick")
        // With no callback registered, the result is stored and handed over by the next register
        // of the key.
        registry.dispatchResult(code, Activity.RESULT_OK, answer("c.mp3"))
        registry.register("pick", contract, callback)
        assertEquals(listOf("c.mp3"), results)
        registry.unregister("pick")
        // This second result is stored too, but unregistering again must drop it from
        // pendingBundle, so the final register delivers nothing and results stays at c.mp3.
        registry.dispatchResult(code, Activity.RESULT_OK, answer("d.mp3"))
        registry.unregister("pick")
        assertFalse(registry.pendingBundle.containsKey("pick"))
        registry.register("pick", contract, callback)
        assertEquals(listOf("c.mp3"), results)
    }

    @Test fun resultsAndRequestsSurviveParcels() {
        // A PendingIntent's sender has no binder under Robolectric, so it gets one directly.
        val sender = IntentSender(Binder())
        val parcel = Parcel.obtain()
        // ActivityResult takes the Intent first and the code second; -1 is Activity.RESULT_OK,
        // which toString shows by name, while 5 is printed as a number.
        parcel.writeTypedArray(arrayOf(ActivityResult(answer("e.mp3"), -1), ActivityResult(null, 5)), 0)
        parcel.writeTypedArray(arrayOf(IntentSenderRequest(sender, null, 4, 6)), 0)
        parcel.setDataPosition(0)
        val (result, empty) = parcel.createTypedArray(ActivityResult.CREATOR)!!
        val request = parcel.createTypedArray(IntentSenderRequest.CREATOR)!!.single()
        parcel.recycle()
        assertEquals("ActivityResult{resultCode=RESULT_OK, data=Intent { (has extras) }}", "$result")
        assertEquals("e.mp3", result.data!!.getStringExtra("r"))
        assertEquals("ActivityResult{resultCode=5, data=null}", "$empty")
        assertEquals(sender, request.intentSender)
        assertNull(request.fillInIntent)
        // flagValues and flagMask come back in the order the constructor took them, 4 then 6.
        assertEquals(listOf(4, 6), listOf(request.flagValues, request.flagMask))
    }
}

/*
 * Stand-in for the Android system's part when the app runs under Robolectric: installs the
 * device keystore stand-in, starts the stand-in backend, launches MainActivity as the launcher
 * would, and hands each service intent the app starts to ZalnoriaMediaService (Robolectric only
 * records them). Also binds the service for MediaController and moves the clock, so the player's
 * loading thread and the main looper both get to run. Nothing here is app logic.
 */
package com.zalnoria.stubs

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.zalnoria.app.MainActivity
import com.zalnoria.app.ZalnoriaMediaService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration

object AndroidHost {
    private var service: ServiceController<ZalnoriaMediaService>? = null
    private var startId = 0

    /** What every run needs before the app starts. */
    fun prepare(): StandInBackend {
        AndroidKeyStoreStandIn.install()
        return StandInBackend.start().also { it.reset() }
    }

    /**
     * Creates, starts, resumes and shows MainActivity, with an optional launching link. Its
     * onStart binds the media service, which the system creates on that bind.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        service()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** The running service, created and bound the way the system would on first use. */
    fun service(): ZalnoriaMediaService {
        service?.let { return it.get() }
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildService(ZalnoriaMediaService::class.java).create()
        val binder = controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ZalnoriaMediaService::class.java), binder
        )
        service = controller
        return controller.get()
    }

    /** Hands the service every intent the app started since the last call. */
    fun deliverServiceIntents() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            if (intent.component?.className != ZalnoriaMediaService::class.java.name) continue
            service()
            service!!.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Runs the app for a while in small steps: intents are delivered and the player's clock moves. */
    fun run(millis: Long) {
        val looper = shadowOf(android.os.Looper.getMainLooper())
        var left = millis
        while (left > 0) {
            deliverServiceIntents()
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
            left -= 10
        }
        deliverServiceIntents()
    }

    /** Runs until the condition holds or the time is up; returns whether it held. */
    fun runUntil(maxMillis: Long, condition: () -> Boolean): Boolean {
        var left = maxMillis
        while (left > 0) {
            if (condition()) return true
            run(20)
            left -= 20
        }
        return condition()
    }

    /** Stops the service, which releases its media session (Media3 keeps ids in a static registry). */
    fun shutdown() {
        service?.destroy()
        service = null
    }
}

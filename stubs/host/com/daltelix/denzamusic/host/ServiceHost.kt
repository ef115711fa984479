// Stand-in for the system's service manager around PlaybackService, for tests and the start only:
// Robolectric neither starts a service on bindService nor on startService. bind() creates the
// service and hands its session binder to the app's bindService, so the app's own MediaController
// and MediaBrowser connect (after one idle of the main looper); startNext() delivers the app's
// next startService/startForegroundService intent (ResumeReceiver's RESUME) to onStartCommand.
package com.daltelix.denzamusic.host

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.daltelix.denzamusic.MusicApp
import com.daltelix.denzamusic.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object ServiceHost {
    private var running: ServiceController<PlaybackService>? = null

    /** The running service, created and bound first if none runs. */
    fun bind(app: MusicApp): PlaybackService {
        // A service left by an earlier test's application does not count.
        running?.takeIf { it.get().application === app }?.let { return it.get() }
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        running = controller
        val binder = controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        return controller.get()
    }

    /** Starts PlaybackService for the app's next start request, as the system would; null if it made none. */
    fun startNext(app: MusicApp): PlaybackService? {
        val intent = shadowOf(app).nextStartedService ?: return null
        if (intent.component?.className != PlaybackService::class.java.name) return null
        val service = bind(app)
        running!!.withIntent(intent).startCommand(0, 1)
        return service
    }

    fun release(service: PlaybackService) {
        if (running?.get() === service) { running!!.destroy(); running = null }
    }
}

/*
 * Turns media button broadcasts from headsets and hardware keys into music manager calls. Only
 * key-up events are handled, so one press triggers one action. Unhandled key codes, other event
 * actions and other broadcasts are ignored.
 */
package melviro.allfmplayer.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

import org.koin.core.context.GlobalContext

class RemoteControlReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null && intent.action == Intent.ACTION_MEDIA_BUTTON) {
            // May be null if the broadcast carries no key event.
            val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)

            // Skipping ACTION_DOWN keeps a single press from acting twice.
            if (event != null && event.action == KeyEvent.ACTION_UP) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_MEDIA_PLAY -> {
                        musicManager.play()
                    }
                    // Pause and stop both stop playback, because the manager has no separate pause
                    // here.
                    KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP -> {
                        musicManager.stop()
                    }
                    // The headset hook button toggles playback like the play/pause key.
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK -> {
                        musicManager.playStop()
                    }
                    KeyEvent.KEYCODE_MEDIA_NEXT -> {
                        musicManager.next()
                    }
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                        musicManager.previous()
                    }
                }
            }
        }
    }

    /**
     * Resolved from the root Koin scope on the first media button broadcast, since the receiver
     * may be created before the Application starts Koin.
     */
    private val musicManager: MusicManaging by lazy { GlobalContext.get().scopeRegistry.rootScope.get() }
}

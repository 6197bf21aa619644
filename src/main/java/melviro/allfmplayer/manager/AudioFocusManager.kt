/*
 * Turns Android audio-focus changes into calls on a MusicManaging. setMusicManager must be called
 * before focus changes arrive, since until then every callback only logs. requestAudioFocus
 * registers this object as the focus listener for the music stream. A permanent loss stops
 * playback, a transient loss stops it and marks it to resume, and ducking lowers the volume.
 * Regaining focus restores full volume and resumes if marked.
 */
package melviro.allfmplayer.manager

import android.content.Context
import android.media.AudioManager
import melviro.allfmplayer.utils.Logger

class AudioFocusManager(val context: Context) : AudioManager.OnAudioFocusChangeListener {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var musicManager: MusicManaging? = null

    // Set by a transient loss, so playback comes back when focus does.
    private var resumeOnGain = false

    fun setMusicManager(musicManager: MusicManaging) {
        this.musicManager = musicManager
    }

    @Suppress("DEPRECATION")
    fun requestAudioFocus() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    @Suppress("DEPRECATION")
    fun abandonAudioFocus() {
        // Cleared so that a gain arriving after focus was given up on purpose does not restart
        // playback.
        resumeOnGain = false
        audioManager.abandonAudioFocus(this)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        Logger.d(TAG, "onAudioFocusChange $focusChange")
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Runs on every gain, so it also undoes a duck; resumeOnGain is cleared before
                // play, so one gain resumes at most once.
                musicManager?.setVolume(1f, 1f)
                if (resumeOnGain) {
                    resumeOnGain = false
                    musicManager?.play()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> musicManager?.stop()
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                resumeOnGain = true
                musicManager?.stop(false)
            }
            // Both channels drop to 0.2, and the next AUDIOFOCUS_GAIN sets them back to 1.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> musicManager?.setVolume(DUCK_VOLUME, DUCK_VOLUME)
        }
    }

    companion object {
        private const val TAG = "AudioFocusManager"
        private const val DUCK_VOLUME = 0.2f
    }
}

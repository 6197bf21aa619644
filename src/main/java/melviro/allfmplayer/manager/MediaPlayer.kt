/*
 * Streams one URL at a time through an ExoPlayer and publishes a coarse playback state on an
 * RxJava BehaviorSubject. Every player call is posted to a Handler on the main looper, so
 * stopping, rebuilding, preparing and volume changes run in the order they were queued.
 * setDataSource queues a stop and then a fresh player, and play queues its media setup onto
 * whichever player exists when that post runs. play and stop set status right away, and the
 * listener callback later moves it to playing or ended.
 */
package melviro.allfmplayer.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import io.reactivex.subjects.BehaviorSubject
import melviro.allfmplayer.R
import melviro.allfmplayer.utils.Logger

class MediaPlayer(val context: Context) : Player.Listener {
    /**
     * Every ExoPlayer access goes through this main-looper handler, so all player calls run on one
     * thread in posting order.
     */
    private var exoThread: Handler = Handler(Looper.getMainLooper())
    private var mediaUrl: String? = null
    private var player: ExoPlayer? = null

    /**
     * New subscribers get the latest state at once; it is stopped until play or the listener
     * changes it.
     */
    val status: BehaviorSubject<PlayerState> = BehaviorSubject.createDefault(PlayerState.stopped)

    private fun initializePlayer() {
        exoThread.post {
            Logger.d(TAG, "creating exoPlayer")
            // The outgoing player, already stopped by setDataSource, is released before it is
            // replaced.
            player?.release()
            val mediaSourceFactory = DefaultMediaSourceFactory(context)
            player =
                ExoPlayer.Builder(context)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .build()
            // Registering the listener is what lets onPlayerStateChanged drive status for this
            // player.
            player?.addListener(this)
        }
    }

    fun setDataSource(url: String, shouldPlay: Boolean, channelName: String) {
        // Passing the current URL again does nothing, so the player is neither stopped nor
        // rebuilt; call play to restart it.
        if (mediaUrl == url) return
        mediaUrl = url
        stop()
        // stop posts before initializePlayer, so the old player is stopped first and then released
        // inside the rebuild post.
        initializePlayer()
    }

    fun isPlaying(): Boolean {
        // Buffering, idle or a paused ready player all count as not playing.
        return player?.playbackState == Player.STATE_READY && (player?.playWhenReady == true)
    }

    fun play() {
        // Buffering is emitted even when no URL is set, in which case the player is left
        // untouched.
        status.onNext(PlayerState.buffering)
        val url: String = mediaUrl ?: return
        val mediaItem = MediaItem.Builder().setUri(url).build()
        // Built on the caller's thread, but only used by the non-HLS branch below; for .m3u8 URLs
        // it is discarded.
        val progressiveMediaSource =
            ProgressiveMediaSource.Factory(
                DefaultDataSourceFactory(
                    context, Util.getUserAgent(context, context.getString(R.string.app_name))
                )
            )
                .createMediaSource(mediaItem)

        exoThread.post {
            // HLS playlists go through the player's default media source factory
            if (url.indexOf(".m3u8") > -1)
                player?.setMediaItem(mediaItem)
            else
                player?.setMediaSource(progressiveMediaSource)
            player?.prepare()
            // The player starts as soon as it reaches READY, which the listener turns into
            // playing.
            player?.playWhenReady = true
        }
    }

    fun stop() {
        // Stopped is emitted before the posted player stop actually runs.
        status.onNext(PlayerState.stopped)
        exoThread.post {
            player?.stop()
        }
    }

    fun setVolume(leftVolume: Float, rightVolume: Float) {
        exoThread.post {
            // The left value becomes the player's single volume.
            player?.volume = leftVolume
        }
    }

    fun setAudioAttributes(audioAttributes: AudioAttributes) {
        exoThread.post {
            // The true argument lets ExoPlayer handle audio focus itself.
            player?.setAudioAttributes(audioAttributes, true)
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Idle and buffering emit nothing, so status keeps whatever play or stop last set.
        when (playbackState) {
            Player.STATE_READY -> {
                status.onNext(PlayerState.playing)
            }

            Player.STATE_ENDED -> {
                status.onNext(PlayerState.ended)
            }
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
    }

    override fun onLoadingChanged(isLoading: Boolean) {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    companion object {
        private const val TAG = "MediaPlayerExo"
    }
}

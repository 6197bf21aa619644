/*
 * Connects the app's playback to system media controls through a MediaSessionCompat. Transport
 * commands and media-button key events become calls on MusicManaging, and station, song and
 * playing state are mirrored back into the session. startMediaSession builds the callback and
 * session once, then subscribes to the repository's station and song streams and to the manager's
 * playingState. tree must hold the browse items before a play-from-media-id request arrives, since
 * ids are resolved against it. stop releases the session and nulls it, so a later start builds a
 * new one and first clears the earlier subscriptions.
 */
package melviro.allfmplayer.manager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import melviro.allfmplayer.data.dto.AutoItem
import melviro.allfmplayer.data.dto.Empty
import melviro.allfmplayer.data.dto.Song
import melviro.allfmplayer.data.dto.Station
import melviro.allfmplayer.data.repo.MetaRepositoring
import melviro.allfmplayer.utils.Logger

class MediaSessionManager(
    val context: Context,
    private val metaRepository: MetaRepositoring,
    private val musicManager: MusicManaging
) {
    /**
     * Holds the subscriptions made in startMediaSession; they are cleared only when the next
     * session starts.
     */
    private val compositeDisposable = CompositeDisposable()

    var mediaSession: MediaSessionCompat? = null
    /**
     * Browse items searched by id when a controller plays a media id.
     */
    var tree: List<AutoItem> = listOf()
    fun startMediaSession() {
        Logger.d(TAG, "startMediaSession")
        // Repeat calls are no-ops while a session exists.
        if (mediaSession != null) {
            Logger.d(TAG, "startMediaSession skipped")
            return
        }

        compositeDisposable.clear()

        val callback = object : MediaSessionCompat.Callback() {
            override fun onPlayFromSearch(query: String?, extras: Bundle?) {
                super.onPlayFromSearch(query, extras)
                Logger.d(TAG, "onPlayFromSearch $query")
                musicManager.search(query)
            }

            override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
                // Intents other than ACTION_MEDIA_BUTTON fall through to the default handling.
                mediaButtonEvent?.let {
                    if (it.action == Intent.ACTION_MEDIA_BUTTON) {
                        val ke = it.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                        // Actions fire on key up only, so one press runs a command once.
                        if (ke?.action == KeyEvent.ACTION_UP) {
                            when (ke.keyCode) {
                                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                                    musicManager.playStop()
                                }

                                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                                    musicManager.play()
                                }

                                // Pause and stop both call stop.
                                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                                    musicManager.stop()
                                }

                                KeyEvent.KEYCODE_MEDIA_STOP -> {
                                    musicManager.stop()
                                }

                                KeyEvent.KEYCODE_HEADSETHOOK -> {
                                    musicManager.playStop()
                                }
                            }
                        }
                        // The key down of the keys handled above is consumed as well, so the
                        // default handler does not act on the same press a second time.
                        when (ke?.keyCode) {
                            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
                            KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_HEADSETHOOK -> return true
                        }
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent)
            }

            override fun onPlay() {
                musicManager.play()
            }

            // Session pause maps to stop, the same as a paused media key.
            override fun onPause() {
                musicManager.stop()
            }

            override fun onStop() {
                musicManager.stop()
            }

            override fun onSkipToNext() {
                musicManager.next()
            }

            override fun onSkipToPrevious() {
                musicManager.previous()
            }

            override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                mediaId?.let {
                    Logger.d(TAG, "onPlayFromMediaId $it")
                    // media ids have the form "<treeItemId>.<trackIndex>"
                    val childId = mediaId.split(".").first()
                    // For "rock.3" childId is "rock" and index 3; a last part that is not a number
                    // makes toInt throw.
                    val index = mediaId.split(".").last().toInt()

                    // With duplicate ids the last match wins; no match throws
                    // NoSuchElementException.
                    val rowItem = tree.last { i ->
                        i.id == childId
                    }

                    // The playlist is replaced with the item's children before changing track, so
                    // index refers to that new list.
                    musicManager.updatePlaylist(rowItem.child, true, false)
                    musicManager.changeTrack(index, true)
                }
            }
        }

        val session = MediaSessionCompat(context, TAG)
        session.setCallback(callback)
        // Asks the system to route media buttons and transport controls to the callback above.
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        session.isActive = true
        mediaSession = session
        // combineLatest emits only after both streams have emitted, then republishes with the
        // latest of each on every change.
        Observables.combineLatest(metaRepository.station, metaRepository.playing).subscribe {
            updateMeta(it.first, it.second)
        }.addTo(compositeDisposable)

        musicManager.playingState.subscribe {
            updateState(it)
        }.addTo(compositeDisposable)
    }

    fun stop() {
        musicManager.stop()
        // The session is deactivated before release and nulled so startMediaSession can run again.
        // Its subscriptions keep running until then, and their updates go nowhere because the
        // session is null.
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
    }

    fun noResults() {
        // A placeholder station and empty song make controllers show "No Results" as the album.
        updateMeta(Station("No Results", "", "", "", "", ""), Empty.song())
        updateState(PlayerState.stopped)
    }

    private fun updateMeta(station: Station, song: Song) {
        // The song gives title and artist, and the station gives album name and art URI; duration
        // is fixed at -1 because no track length is set here.
        val md = MediaMetadataCompat.Builder()
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.name)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.artist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, station.name)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, station.img)
            .build()

        mediaSession?.setMetadata(md)
    }

    private fun updateState(playing: PlayerState) {
        // Every other state, such as playing or ended, is reported as STATE_PLAYING.
        val state = when (playing) {
            PlayerState.buffering -> PlaybackStateCompat.STATE_BUFFERING
            PlayerState.stopped -> PlaybackStateCompat.STATE_STOPPED
            else -> PlaybackStateCompat.STATE_PLAYING
        }

        // Position is always 0 at speed 1.0, and the same action set is advertised in every state.
        val builder = PlaybackStateCompat.Builder()
            .setState(state, 0L, 1.0f)
            .setActions(PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)

        mediaSession?.setPlaybackState(builder.build())
    }

    companion object {
        private const val TAG = "MediaSessionManager"
    }
}

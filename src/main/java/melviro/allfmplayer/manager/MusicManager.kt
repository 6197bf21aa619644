/*
 * Keeps an ordered list of radio stations and a current position, loads the chosen station's feed
 * into the media player and reports the station, list and player state through replaying subjects.
 * Moves between stations go through changeTrack, which checks the index, then updateTrack, which
 * tells metaRepository, sets the data source and starts play with audio focus if asked. Player
 * status events feed playingState, and an ended status moves on to the next station.
 */
package melviro.allfmplayer.manager

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.audio.AudioAttributes
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.ReplaySubject
import melviro.allfmplayer.data.dto.Station
import melviro.allfmplayer.data.repo.MetaRepositoring
import melviro.allfmplayer.utils.Logger

class MusicManager(
    val context: Context,
    private val audioFocusManager: AudioFocusManager,
    private val mediaPlayer: MediaPlayer,
    private val metaRepository: MetaRepositoring
) : MusicManaging {
    companion object {
        private const val TAG = "MusicManager"
    }

    /**
     * A ReplaySubject replays every earlier item to new subscribers, so a late observer gets the
     * whole history, ending with the latest value.
     */
    override val currentTrack: ReplaySubject<Station> = ReplaySubject.create()
    override val currentPlaylist: ReplaySubject<List<Station>> = ReplaySubject.create()
    override val playingState: ReplaySubject<PlayerState> = ReplaySubject.create()
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    private var isSilentModeOn: Boolean = false
    private var playlist: List<Station> = listOf()
    private var currentIndex: Int = 0


    init {
        initMediaPlayer()
        audioFocusManager.setMusicManager(musicManager = this)
        // Every player status is republished, so playingState follows the player apart from the
        // stopped state that stop() adds itself.
        mediaPlayer.status.subscribe { playingState.onNext(it) }.addTo(compositeDisposable)
        // Advance to the next station once the current one has ended
        mediaPlayer.status.filter { it == PlayerState.ended }.subscribe { next() }.addTo(compositeDisposable)
    }

    private fun initMediaPlayer() {
        val attributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MUSIC)
            .build()
        mediaPlayer.setAudioAttributes(attributes)
    }

    override fun play() {
        if (isSilentModeOn) {
            playingState.onNext(PlayerState.playing)
            return
        }
        audioFocusManager.requestAudioFocus()
        mediaPlayer.play()
    }

    override fun playStop() {
        // Goes by the published state, in which a stream that is loading counts as playing, so a
        // press while it buffers stops it rather than starting it again.
        val isPlaying = playingState.value == PlayerState.playing || playingState.value == PlayerState.buffering
        if (isPlaying) stop() else play()
    }

    /**
     * The interface default makes manually true, so each plain stop() call here also gives up
     * audio focus.
     */
    override fun stop(manually: Boolean) {
        Logger.d(TAG, "stop")
        mediaPlayer.stop()
        playingState.onNext(PlayerState.stopped)
        if (manually) audioFocusManager.abandonAudioFocus()
    }

    /**
     * An empty list is ignored and the old one kept. With manually false, the first station is
     * selected and played if shouldPlay. With true, the list is only stored and published.
     */
    override fun updatePlaylist(playlist: List<Station>, manually: Boolean, shouldPlay: Boolean) {
        if (playlist.isEmpty()) return
        this.playlist = playlist
        currentPlaylist.onNext(playlist)
        if (manually.not()) changeTrack(0, shouldPlay)
    }

    override fun changeTrack(index: Int, shouldPlay: Boolean) {
        // Out-of-range indexes, including any index on an empty list, are ignored.
        if (index >= playlist.size || index < 0) return
        currentIndex = index
        val track = playlist[index]
        currentTrack.onNext(track)
        updateTrack(track, shouldPlay)
    }

    override fun previous() {
        Logger.d(TAG, "previous")
        if (playlist.isEmpty()) return
        previousAction()
    }

    override fun next() {
        if (playlist.isEmpty()) return
        nextAction()
    }

    override fun isPlaying() = mediaPlayer.isPlaying()

    /**
     * The feed is set before play(), so playback starts on the new source.
     */
    private fun updateTrack(playing: Station, shouldPlay: Boolean) {
        currentTrack.onNext(playing)
        metaRepository.changeSong(playing)
        mediaPlayer.setDataSource(playing.feed, shouldPlay, playing.name)
        if (shouldPlay) play()
    }

    private fun nextAction() {
        // Wraps forward: with 3 stations, index 2 goes to (2 + 1) % 3 = 0.
        changeTrack((currentIndex + 1) % (playlist.size), true)
    }

    private fun previousAction() {
        // Wraps backward: with 3 stations, index 0 gives 3 - 1 = 2, and index 2 gives 1.
        changeTrack((if (currentIndex - 1 < 0) playlist.size else currentIndex) - 1, true)
    }

    override fun skip() {
        updateTrack(playlist[currentIndex], true)
    }

    override fun closeMusicPlayer() {
        stop()
        mediaPlayer.stop()
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        mediaPlayer.setVolume(leftVolume, rightVolume)
    }

    /**
     * A non-empty query plays the first station whose name contains it, ignoring case, so "rock"
     * matches "Classic Rock FM". No match stops playback, and a null or empty query resumes play.
     */
    override fun search(query: String?) {
        if (query.isNullOrEmpty().not()) {
            val index = playlist.indexOfFirst { it.name.contains(query, true) }
            if (index >= 0) changeTrack(index, true)
            else stop()
        } else play()
    }
}

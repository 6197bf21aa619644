/*
 * Implements MusicManaging with methods that do nothing and replay subjects that nothing here
 * feeds, so subscribers receive only what other code pushes into them.
 */
package melviro.allfmplayer.data.mock

import io.reactivex.subjects.ReplaySubject
import melviro.allfmplayer.data.dto.Station
import melviro.allfmplayer.manager.MusicManaging
import melviro.allfmplayer.manager.PlayerState

class MockMusicManager : MusicManaging {
    override fun playStop() {
    }

    /**
     * A ReplaySubject hands each later subscriber every earlier item in order, unlike a
     * BehaviorSubject, which keeps only the latest.
     */
    override val currentTrack: ReplaySubject<Station> = ReplaySubject.create()
    override val currentPlaylist: ReplaySubject<List<Station>> = ReplaySubject.create()
    override val playingState: ReplaySubject<PlayerState> = ReplaySubject.create()
    override fun updatePlaylist(playlist: List<Station>, manually: Boolean, shouldPlay: Boolean) {

    }

    override fun play() {}

    override fun stop(manually: Boolean) {

    }

    override fun next() {

    }

    override fun previous() {
    }

    override fun changeTrack(index: Int, shouldPlay: Boolean) {
    }

    override fun search(query: String?) {
    }

    override fun closeMusicPlayer() {
    }

    /**
     * Stays false because play and playStop change no state.
     */
    override fun isPlaying(): Boolean = false

    override fun skip() {
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
    }
}

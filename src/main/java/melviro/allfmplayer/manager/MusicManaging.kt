/*
 * Sets out the playback contract: three replaying streams for the current station, the station
 * list and the player state. It also lists commands to start, stop, change stations, set volume
 * and search by name.
 */
package melviro.allfmplayer.manager

import io.reactivex.subjects.ReplaySubject
import melviro.allfmplayer.data.dto.Station

interface MusicManaging {
    val currentTrack: ReplaySubject<Station>
    val currentPlaylist: ReplaySubject<List<Station>>
    val playingState: ReplaySubject<PlayerState>
    fun play()
    fun playStop()
    fun stop(manually: Boolean = true)
    fun updatePlaylist(playlist: List<Station>, manually: Boolean, shouldPlay: Boolean)
    fun changeTrack(index: Int, shouldPlay: Boolean)
    fun previous()
    fun next()
    fun isPlaying(): Boolean
    fun skip()
    fun closeMusicPlayer()
    fun setVolume(leftVolume: Float, rightVolume: Float)
    fun search(query: String?)
}

/*
 * Playback states; MusicService checks only for playing.
 */
package melviro.allfmplayer.manager

enum class PlayerState {
    buffering, playing, stopped, ended
}

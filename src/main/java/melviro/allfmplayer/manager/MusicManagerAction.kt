/*
 * Names the player commands, each holding its own name as its value.
 */
package melviro.allfmplayer.manager

enum class MusicManagerAction(val value: String) {
    PLAY("PLAY"),
    PAUSE("PAUSE"),
    PREVIOUS("PREVIOUS"),
    NEXT("NEXT"),
    CLOSE("CLOSE")
}

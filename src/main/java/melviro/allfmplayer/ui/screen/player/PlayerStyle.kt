/*
 * The two layouts a player can be drawn in: compact, or for car mode.
 */
package melviro.allfmplayer.ui.screen.player

enum class PlayerStyle {
    COMPACT, CAR
}

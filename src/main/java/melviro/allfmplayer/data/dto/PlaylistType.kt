/*
 * Lists the playlist tabs, each pairing a string key with drawable and string resource ids for its
 * tab icon and title.
 */
package melviro.allfmplayer.data.dto

import melviro.allfmplayer.R

/**
 * Station.playlist matches value against a station's tag, so renaming a value makes stations with
 * the old tag fall back to INTERNET.
 */
enum class PlaylistType(val value: String) {
    FAVORITES("favorites") {
        override fun icon(): Int = R.drawable.tab_fav
        override fun title(): Int = R.string.favorites
    },
    LOCAL("local") {
        override fun icon(): Int = R.drawable.tab_local
        override fun title(): Int = R.string.local
    },
    NATIONAL("national") {
        override fun icon(): Int = R.drawable.tab_il
        override fun title(): Int = R.string.national
    },
    INTERNET("internet") {
        override fun icon(): Int = R.drawable.tab_web
        override fun title(): Int = R.string.internet

    };
    abstract fun icon(): Int
    abstract fun title(): Int
}

/*
 * Maps a Channel XML element to a Station with all six children required, and works out the
 * station's playlist tab from its mutable tag.
 */
package melviro.allfmplayer.data.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Channel", strict = false)
data class Station(
        @field:Element(name = "name") @param:Element(name = "name") val name: String,
        @field:Element(name = "Feed") @param:Element(name = "Feed") val feed: String,
        @field:Element(name = "nowplaying") @param:Element(name = "nowplaying") val nowplaying: String,
        @field:Element(name = "img") @param:Element(name = "img") val img: String,
        @field:Element(name = "voice") @param:Element(name = "voice") val voice: String,
        @field:Element(name = "tag") @param:Element(name = "tag") var tag: String
) {
    /**
     * The match is exact and case-sensitive, so tag "local" gives LOCAL, while "Local" or any
     * unknown tag gives INTERNET.
     */
    fun playlist(): PlaylistType = PlaylistType.values().firstOrNull { it.value == tag }
            ?: PlaylistType.INTERNET
}

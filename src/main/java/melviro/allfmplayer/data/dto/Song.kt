/*
 * Simple XML reads a track element's name, artist and image children into a Song; other children
 * are ignored because strict is false.
 */
package melviro.allfmplayer.data.dto

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "track", strict = false)
data class Song(
        @field:Element(name = "name") @param:Element(name = "name") val name: String,
        @field:Element(name = "artist") @param:Element(name = "artist") val artist: String,
        @field:Element(name = "image") @param:Element(name = "image") val image: String)

/*
 * Builds a Station and a Song whose fields are all empty strings.
 */
package melviro.allfmplayer.data.dto

object Empty {
    fun station() = Station("", "", "", "", "", "")
    fun song() = Song("", "", "")
}

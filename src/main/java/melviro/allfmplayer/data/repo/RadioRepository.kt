/*
 * Declares the station data contract: a suspending reload, station and favorite lists, car-mode
 * and no-results flags, favorite toggling and a song lookup.
 */
package melviro.allfmplayer.data.repo

import melviro.allfmplayer.data.dto.Song
import melviro.allfmplayer.data.dto.Station

interface RadioRepository {

    suspend fun reload(): Boolean

    var carMode: Boolean

    var noResults: Boolean

    fun isFavorite(station: Station): Boolean

    fun toggleFavorite(station: Station)

    fun toggleCarMode()

    var stations: List<Station>

    var favorites: List<Station>

    suspend fun nowPlaying(station: Station): Song
}

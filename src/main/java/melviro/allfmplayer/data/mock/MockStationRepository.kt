/*
 * Implements RadioRepository with a fixed list of five stations and one favorite; isFavorite
 * always answers false, the toggles do nothing, and reload and nowPlaying return at once without
 * fetching.
 */
package melviro.allfmplayer.data.mock

import melviro.allfmplayer.data.dto.Empty
import melviro.allfmplayer.data.dto.Song
import melviro.allfmplayer.data.dto.Station
import melviro.allfmplayer.data.repo.RadioRepository

class MockStationRepository : RadioRepository {
override fun isFavorite(station: Station): Boolean = false
override fun toggleFavorite(station: Station) {}

    override fun toggleCarMode() {
    }

    override var carMode = false

    override var noResults: Boolean = false

    /**
     * Returns true without suspending, whatever carMode or noResults hold.
     */
    override suspend fun reload(): Boolean {
        return true
    }

    /**
     * Returns a Song of empty strings from Empty.song for every station passed in.
     */
    override suspend fun nowPlaying(station: Station): Song {
        return Empty.song()
    }

    /**
     * The first two stations fill img and leave voice empty; the last three leave img empty and
     * fill voice.
     */
    override var stations = listOf(
            Station("Radios 100FM", "", "GM Israel",
                    "https://images.example/logos/100fm.png", "", ""),
            Station("Radio Lev Hamedina", "", "Host One",
                    "https://images.example/logos/891fm.png", "", ""),
            Station("Pervoa Radio", "", "Host Two",
                    "", "https://images.example/logos/100fm.png", ""),
            Station("Radio 4", "", "Voice 4",
                    "", "https://images.example/logos/891fm.png", ""),
            Station("Radio 5", "", "Voice 5",
                    "", "https://images.example/logos/100fm.png", ""))

    override var favorites = listOf(
            Station("Radios 100FM", "", "GM Israel",
                    "", "", ""))

}

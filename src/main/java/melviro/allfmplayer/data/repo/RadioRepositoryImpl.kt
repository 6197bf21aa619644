/*
 * Keeps the station list, favorites and two flags as Compose state, so composables that read them
 * recompose when they change, and saves favorites and car mode in SharedPreferences. The init
 * block restores favorite voices and car mode; reload fetches channels and derives the favorites
 * from those voices. The toggle methods change memory first, then commit the matching preference.
 * nowPlaying keeps songs per voice in a plain map.
 */
package melviro.allfmplayer.data.repo

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import melviro.allfmplayer.data.dto.Empty
import melviro.allfmplayer.data.dto.Song
import melviro.allfmplayer.data.dto.Station
import melviro.allfmplayer.service.RadioService
import melviro.allfmplayer.utils.Logger

class RadioRepositoryImpl(
    context: Context,
    private val service: RadioService
) : RadioRepository {

    private val stationsState: MutableState<List<Station>> = mutableStateOf(listOf())
    private val favoritesState: MutableState<List<Station>> = mutableStateOf(listOf())
    private val carModeState: MutableState<Boolean> = mutableStateOf(false)
    private val noResultsState: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Voice ids marked as favorite; isFavorite reads this list, while favorites holds only the
     * loaded stations whose voice matches.
     */
    private var favoriteVoices = mutableListOf<String>()
    private var songPerStation: HashMap<String, Song> = hashMapOf()

    private val preferences: SharedPreferences = context.getSharedPreferences("ALLFM", Context.MODE_PRIVATE)
    private var editor: SharedPreferences.Editor = preferences.edit()

    init {
        if (favoriteVoices.isEmpty()) {
            // A missing key yields the two default voices.
            val favorites = preferences.getString("favorites", "100fm,91fm")?.split(",") ?: listOf()
            favoriteVoices = if (favorites.isEmpty()) mutableListOf("100fm", "91fm")
            else favorites.toMutableList()
        }
        // Car mode counts as on when nothing has been stored.
        carModeState.value = preferences.getBoolean("car_mode_on", true)
    }

    override var stations: List<Station> by stationsState
    override var favorites: List<Station> by favoritesState
    override var carMode: Boolean by carModeState

    override var noResults: Boolean by noResultsState

    override suspend fun reload(): Boolean {
        // Returns false without a request once any stations are loaded; a failed load leaves the
        // list empty, so the next call retries.
        if (stations.isNotEmpty()) return false
        noResults = false
        stations = try {
            service.getRadio().channels
        } catch (e: Exception) {
            noResults = true
            Logger.d("RadioRepository", "loading radio stations error: $e")
            listOf()
        }
        // Sorted by name, not by the order voices were marked.
        favorites = stations
            .filter { favoriteVoices.contains(it.voice) }.sortedBy { it.name }
        return true
    }

    override suspend fun nowPlaying(station: Station): Song {
        // The first result per voice is cached for good. A failure gives an empty song that is not
        // cached, so the station is asked again next time.
        if (songPerStation[station.voice] == null) {
            songPerStation[station.voice] = try {
                service.getLive(station.nowplaying.replace("http://","https://"))
            } catch (e: Exception) {
                return Empty.song()
            }
        }

        return songPerStation [station.voice]?: Empty.song()
    }

    override fun toggleFavorite(station: Station) {
        if (isFavorite(station)) {
            favoriteVoices.remove(station.voice)
        } else {
            favoriteVoices.add(station.voice)
        }
        favorites = stations.filter { favoriteVoices.contains(it.voice) }.sortedBy { it.name }
        // Stores the voices of the rebuilt list, so a voice with no loaded station is dropped from
        // storage; commit writes synchronously.
        editor.putString("favorites", favorites.map { it.voice }.joinToString(",")).commit()
    }

    override fun isFavorite(station: Station) = favoriteVoices.contains(station.voice)

    override fun toggleCarMode() {
        carMode = !carMode
        editor.putBoolean("car_mode_on", carMode).commit()
    }
}

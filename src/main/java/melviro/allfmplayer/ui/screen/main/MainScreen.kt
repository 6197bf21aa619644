/*
 * Builds the app's main screen: it shows a station list for the chosen playlist type, a car-mode
 * view, or a retry message when loading failed. On first composition it reloads the repository off
 * the main thread and, if that succeeds, hands a playlist to the music manager and selects its
 * first entry. A remembered PlaylistType state, changed from the bottom bar, picks which stations
 * the list shows. Tapping a station replaces the manager's playlist with the visible list and then
 * selects that station, so the playlist must be set before the track index.
 */
package melviro.allfmplayer.ui.screen.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import melviro.allfmplayer.R
import melviro.allfmplayer.data.dto.PlaylistType
import melviro.allfmplayer.data.dto.Station
import melviro.allfmplayer.data.repo.RadioRepository
import melviro.allfmplayer.manager.MusicManaging
import melviro.allfmplayer.ui.screen.bar.BottomBar
import melviro.allfmplayer.ui.screen.bar.TopBar
import melviro.allfmplayer.ui.screen.carmode.CarMode
import melviro.allfmplayer.ui.screen.player.PlayerView
import melviro.allfmplayer.ui.screen.playlist.ItemView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.androidx.compose.get

/**
 * Both dependencies default to instances resolved through Koin's get(), so callers can pass their
 * own or rely on the injected ones.
 */
@Composable
fun MainScreen(
    repository: RadioRepository = get(),
    musicManager: MusicManaging = get()
) {
    // Reading state.value while composing subscribes this composable, so a tab change recomposes
    // the title and the list.
    fun selectedType(state: MutableState<PlaylistType>): PlaylistType = state.value

    // Favorites come from the repository; any other type filters all stations by its tag
    fun filteredStations(state: MutableState<PlaylistType>): List<Station> =
        when (selectedType(state)) {
            // The favorites tab does no tag filtering; it uses the repository's favorites list as
            // it is.
            PlaylistType.FAVORITES -> repository.favorites
            else -> {
                // A station is kept only when its tag equals the selected type's value, so a type
                // matching no tag gives an empty list.
                repository.stations.filter { it.tag == selectedType(state).value }
            }
        }

    // The screen starts on FAVORITES, and remember keeps the chosen type across recompositions.
    val state = remember { mutableStateOf(PlaylistType.FAVORITES) }
    val scope = rememberCoroutineScope()

    // With Unit as key, this effect runs once when the screen enters composition and is not
    // restarted on recomposition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            // The manager only gets a playlist when reload reports success; car mode sends all
            // stations and the normal mode sends favorites.
            if (repository.reload()) {
                musicManager.updatePlaylist(
                    if (repository.carMode) repository.stations
                    else repository.favorites,
                    true, false
                )
                // Index 0 selects the first entry of the playlist just passed to updatePlaylist.
                musicManager.changeTrack(0, false)
            }
        }
    }

    Scaffold(
        topBar = { TopBar(repository) }
    ) {
        Box(
            modifier = Modifier
                .padding(it)
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // The branches are checked in order, so a failed load shows the retry message even
            // when car mode is on.
            if (repository.noResults) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    content = {
                        Text(
                            text = stringResource(R.string.cant_load_playlist),
                            modifier = Modifier
                                .padding(20.dp)
                                .fillMaxWidth(),
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )

                        Button(onClick = {
                            // Like the first load, the reload runs on the IO dispatcher, so a tap
                            // does not hold the main thread while the list loads.
                            scope.launch(Dispatchers.IO) {
                                // The result of reload is not used here, and this handler does not
                                // change the music manager's playlist.
                                repository.reload()
                            }
                        }, content = {
                            Text(stringResource(R.string.try_again))
                        })
                    }
                )
            } else if (repository.carMode)
                // Car mode replaces the title, list, player and bottom bar with its own view.
                CarMode()
            else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    content = {
                        Text(
                            text = stringResource(selectedType(state).title()),
                            modifier = Modifier
                                .padding(horizontal = 20.dp)
                                .fillMaxWidth(),
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Start,
                        )

                        if (repository.stations.isEmpty())
                            CircularProgressIndicator(
                                modifier = Modifier.padding(vertical = 100.dp)
                            )

                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            content = {
                                val stations = filteredStations(state)
                                items(stations) { station ->
                                    ItemView(station, {
                                        // The list is filtered again at tap time, so the playlist
                                        // matches the tab now shown, e.g. a favorites tab with
                                        // three stations gives a three-entry playlist.
                                        musicManager.updatePlaylist(
                                            filteredStations(state),
                                            false,
                                            false
                                        )

                                        // The index is the station's position in that same
                                        // filtered list; tapping the second of three favorites
                                        // gives index 1.
                                        musicManager.changeTrack(
                                            filteredStations(state).indexOf(station),
                                            true
                                        )
                                    })
                                }
                            }
                        )
                        if (repository.stations.isNotEmpty())
                            PlayerView()
                        BottomBar({
                            // Writing the new type into the state recomposes the screen with that
                            // type's title and stations.
                            state.value = it
                        })
                    }
                )
            }
        }
    }
}

/**
 * Calls MainScreen with no arguments, so both dependencies come from Koin.
 */
@Composable
fun DefaultPreview() {
    MainScreen()
}

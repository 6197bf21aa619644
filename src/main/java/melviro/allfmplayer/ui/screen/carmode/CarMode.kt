/*
 * Shows the radio stations as a two-line grid of tiles with a player bar under it, for use in the
 * car. Stations are read from the repository on each composition. Tapping a tile loads the whole
 * station list into the music manager as the playlist and then switches to the tapped index. A
 * spinner shows while the list is empty, and the player shows only once it is not.
 */
package melviro.allfmplayer.ui.screen.carmode

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import melviro.allfmplayer.data.mock.MockMusicManager
import melviro.allfmplayer.data.mock.MockStationRepository
import melviro.allfmplayer.data.repo.RadioRepository
import melviro.allfmplayer.manager.MusicManaging
import melviro.allfmplayer.ui.screen.player.PlayerStyle
import melviro.allfmplayer.ui.screen.player.PlayerView
import org.koin.androidx.compose.get

/**
 * Both dependencies default to Koin's get(), so callers normally pass nothing, and a preview can
 * pass its own.
 */
@Composable
fun CarMode(
    radioRepository: RadioRepository = get(),
    musicManager: MusicManaging = get(),
) {
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,

        ) {

        // While no stations are loaded, the spinner shows and the grid below is still composed,
        // just with zero items.
        if (radioRepository.stations.isEmpty()) {
            CircularProgressIndicator(
                modifier = Modifier.padding(vertical = 100.dp)
            )
        }
        // Landscape shows two rows that scroll sideways, while portrait uses two columns that
        // scroll down.
        val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (landscape) {
            LazyHorizontalGrid(
                rows = GridCells.Fixed(2),
                modifier = Modifier
                    .weight(1f, false)
            ) {
                items(radioRepository.stations.size) { index ->
                    CarModeItems(
                        radioRepository.stations[index],
                        style = PlayerStyle.CAR
                    ) {
                        // The playlist must be replaced before changeTrack, because the index
                        // counts into the repository list; tapping tile 3 loads every station and
                        // then plays index 3.
                        musicManager.updatePlaylist(radioRepository.stations, true, false)
                        musicManager.changeTrack(index, true)

                    }
                }
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier
                    .weight(1f, false),
                contentPadding = PaddingValues(8.dp)
            ) {
                items(radioRepository.stations.size) { index ->
                    CarModeItems(
                        radioRepository.stations[index],
                        style = PlayerStyle.CAR
                    ) {
                        // Same order as the landscape branch: set the playlist first, then pick
                        // the tapped index.
                        musicManager.updatePlaylist(radioRepository.stations, true, false)
                        musicManager.changeTrack(index, true)
                    }
                }
            }
        }
        if (!radioRepository.stations.isEmpty())
            PlayerView(style = PlayerStyle.CAR)
    }
}

/**
 * Mock repository and manager stand in for the Koin lookups so the preview can render.
 */
@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    CarMode(
        radioRepository = MockStationRepository(),
        musicManager = MockMusicManager()
    )
}

/*
 * Draws one playlist row for a radio station, showing its artwork, its name, the song now playing
 * and a star button for the favorite flag. Data comes from a RadioRepository, which Koin supplies
 * by default and a caller or preview can replace. A LaunchedEffect reads the favorite flag and the
 * now-playing song into local Compose state, and the texts and the icon are drawn from that state.
 */
package melviro.allfmplayer.ui.screen.playlist

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import melviro.allfmplayer.data.dto.Empty
import melviro.allfmplayer.data.dto.Song
import melviro.allfmplayer.data.dto.Station
import melviro.allfmplayer.data.mock.MockStationRepository
import melviro.allfmplayer.data.repo.RadioRepository

import org.koin.androidx.compose.get

@Composable
fun ItemView(
    station: Station,
    onClick: (Station) -> Unit,
    repository: RadioRepository = get<RadioRepository>()
) {
    var song by remember(station.voice) { mutableStateOf<Song?>(null) }
    // Unlike song, this has no remember key, so a row reused for another station keeps the old
    // flag until the effect sets it again.
    var favorite by remember { mutableStateOf(false) }

    // Keyed on station.voice, so the lookup reruns only when that value changes, not when other
    // Station fields change. song is remembered under the same key, so a row reused for another
    // station drops the old station's song and looks up its own.
    LaunchedEffect(station.voice) {
        // The favorite flag is read again on each run of the effect, before the song lookup
        // starts.
        favorite = repository.isFavorite(station)
        // song is null at the start of each keyed run, so the lookup only runs when no song is
        // held under the current key.
        if (song == null) {
            try {
                song = repository.nowPlaying(station)
            } catch (e: RuntimeException) {
                song = Empty.song()
            }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick(station) }
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // The artwork is loaded from station.img by Coil into a 60dp box with corners rounded by
        // 8dp.
        AsyncImage(
            model = station.img,
            contentDescription = null,
            modifier = Modifier
                .size(60.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(BorderStroke(1.dp, SolidColor(Color.Gray)))
        )


        // With weight(1f) the text column takes the width left between the image and the button.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = station.name,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium
            )

            // Null or empty parts are dropped before joining, so name "A" with artist "B" gives "A
            // • B", name "A" with an empty artist gives "A", and a null song gives "".
            Text(
                text = listOf(
                    song?.name,
                    song?.artist
                ).filterNot { it.isNullOrEmpty() }.joinToString(" • "),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // The icon state is flipped locally and is not re-read from the repository. It stays in
        // step only while toggleFavorite and isFavorite agree, until the next run of the effect.
        Button(onClick = {
            repository.toggleFavorite(station)
            favorite = !favorite
        }) {
            if (favorite) {
                Icon(imageVector = Icons.Default.Star, contentDescription = "menu")
            } else {
                Icon(imageVector = Icons.Default.StarBorder, contentDescription = "menu")
            }
        }
    }
}


@Preview
@Composable
private fun DefaultPreview() {
    // The mock repository lets the preview run without Koin, and the long repeated name shows how
    // long titles are laid out.
    ItemView(
        onClick = {},
        station = Station(
            name = "Radios 100FM Radios 100FM Radios 100FM",
            voice = "",
            nowplaying = "GM Israel",
            feed = "",
            tag = "",
            img = ""
        ),
        repository = MockStationRepository()
    )
}

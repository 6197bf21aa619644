/*
 * Draws a square, clickable station image tile for car mode, with less padding outside the compact
 * style, and previews it with the first mock station on an automotive screen.
 */
package melviro.allfmplayer.ui.screen.carmode

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import melviro.allfmplayer.data.dto.Station
import melviro.allfmplayer.data.mock.MockStationRepository
import melviro.allfmplayer.ui.screen.player.PlayerStyle

@Composable
fun CarModeItems(
    station: Station,
    style: PlayerStyle = PlayerStyle.COMPACT,
    onClick : () -> Unit,
) {

    // Padding in dp is 8 for COMPACT and 2 for every other style.
    val padding = if (style == PlayerStyle.COMPACT) 8 else 2

    // aspectRatio(1f) keeps the tile square, so its height follows the width the parent gives.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier.aspectRatio(1f)
    ) {

        AsyncImage(
            model = station.img,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding.dp)
                .clickable { onClick() }
        )
    }
}

@Composable
@Preview(showBackground = true, showSystemUi = true, device = Devices.AUTOMOTIVE_1024p)
fun DefaultPreviewItem(){
    // Uses the default COMPACT style and a click that does nothing.
    CarModeItems(
        station = MockStationRepository().stations[0],
        onClick = {}
    )
}

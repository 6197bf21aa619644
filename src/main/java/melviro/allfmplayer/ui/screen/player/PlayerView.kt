/*
 * Shows a player bar with the current station, the current song and a play/stop button. Station
 * and song come from streams on the meta repository, and the player state comes from the music
 * manager. Each stream is copied into remembered Compose state, so every emission redraws the bar.
 * A click on the button calls the manager's `playStop`; the icon changes only when the manager's
 * state stream reports a new value. The style chooses sizes, text styles and whether artwork
 * appears, and a preview renders the bar with mock dependencies.
 */
package melviro.allfmplayer.ui.screen.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import melviro.allfmplayer.data.dto.Empty
import melviro.allfmplayer.data.mock.MockMetaRepository
import melviro.allfmplayer.data.mock.MockMusicManager
import melviro.allfmplayer.data.repo.MetaRepositoring
import melviro.allfmplayer.manager.MusicManaging
import melviro.allfmplayer.manager.PlayerState
import org.koin.androidx.compose.get

/**
 * Both dependencies default to instances resolved through Koin's `get()`, so callers may omit
 * them; the preview passes mocks explicitly instead.
 */
@Composable
fun PlayerView(
    musicManager: MusicManaging = get(),
    metaRepository: MetaRepositoring = get(),
    style: PlayerStyle = PlayerStyle.COMPACT) {
    // The placeholder values from `Empty` are shown until each stream emits its first value.
    var station by remember { mutableStateOf(Empty.station()) }
    var song by remember { mutableStateOf(Empty.song()) }
    var playerState by remember { mutableStateOf(PlayerState.stopped) }
    // Not wrapped in remember, so each recomposition builds a new container, and only the one made
    // during the first composition holds the subscriptions. The effect below disposes that one.
    val disposable = CompositeDisposable()
    // Only `COMPACT` gets the smaller values: a 64 dp button with `titleMedium`/`bodyMedium`,
    // while any other style gets an 80 dp button with `headlineLarge`/`titleLarge`.
    val buttonSize = if (style == PlayerStyle.COMPACT) 64.dp else 80.dp
    val titleStyle = if (style == PlayerStyle.COMPACT) MaterialTheme.typography.titleMedium else MaterialTheme.typography.headlineLarge
    val bodyStyle = if (style == PlayerStyle.COMPACT) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleLarge

    // Keyed on Unit, so the three subscriptions are made once for the life of this composable and
    // are not redone on recomposition; they are disposed when it leaves the composition. Each
    // callback writes into remembered state, which redraws the view.
    DisposableEffect(Unit) {
        metaRepository.station.subscribe { station = it }.addTo(disposable)
        metaRepository.playing.subscribe { song = it }.addTo(disposable)
        musicManager.playingState.subscribe { playerState = it }.addTo(disposable)
        onDispose { disposable.dispose() }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Station artwork is drawn only in the compact style; other styles show text and the
        // button alone.
        if (style == PlayerStyle.COMPACT) {
            AsyncImage(
                model = station.img,
                contentDescription = null,
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(BorderStroke(1.dp, SolidColor(Color.Gray)))
            )
        }
        // `weight(1f)` gives the text column all the width the image and button leave over, which
        // keeps the button at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = station.name,
                color = MaterialTheme.colorScheme.primary,
                style = titleStyle
            )
            // Blank parts are dropped before joining, so the separator appears only between two
            // non-blank values. For example, name "Song" with artist "Band" shows "Song • Band",
            // and the same name with a blank artist shows just "Song".
            val text = listOf(song.name, song.artist).filter { it.isNotBlank() }.joinToString(" \u2022 ")
            Text(
                text = text,
                color = MaterialTheme.colorScheme.secondary,
                style = bodyStyle
            )
        }
        // The click does not change `playerState` here; the icon switches only after
        // `playingState` emits the new state.
        TextButton(
            onClick = { musicManager.playStop() },
            modifier = Modifier.size(buttonSize)
        ) {
            // Only `playing` and `buffering` are matched by name, and every other state falls
            // through to the play icon.
            when(playerState) {
                PlayerState.playing ->
                    Icon(
                        imageVector = Icons.Default.StopCircle,
                        contentDescription = "stop",
                        modifier = Modifier.fillMaxSize()
                    )
                // The spinner keeps a fixed 32 dp size, whatever `buttonSize` the style chose.
                PlayerState.buffering ->
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp)
                    )
                else ->
                    Icon(
                        imageVector = Icons.Default.PlayCircle,
                        contentDescription = "play",
                        modifier = Modifier.fillMaxSize()
                    )
            }
        }
    }
}

/**
 * The mocks are passed positionally as the music manager and meta repository, and the style is
 * left at its `COMPACT` default.
 */
@Preview @Composable
private fun DefaultPreview() {
    PlayerView(MockMusicManager(), MockMetaRepository())
}

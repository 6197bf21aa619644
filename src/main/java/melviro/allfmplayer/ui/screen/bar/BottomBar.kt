/*
 * Renders a full-width bottom bar with one button per playlist category. Each button shows an icon
 * above a small label and reports its category to the caller's callback when tapped. The bar keeps
 * no selection state of its own, so the caller decides what a change does. A preview draws the bar
 * with a callback that ignores taps.
 */
package melviro.allfmplayer.ui.screen.bar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import melviro.allfmplayer.data.dto.PlaylistType

@Composable
fun BottomBar(
    onChange: (PlaylistType) -> Unit
) {
    // The order of this list sets the left-to-right order of the buttons. Each entry's icon() and
    // title() are read below as drawable and string resource IDs.
    val playlistTypes = listOf(
        PlaylistType.FAVORITES,
        PlaylistType.LOCAL,
        PlaylistType.NATIONAL,
        PlaylistType.INTERNET
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primaryContainer),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) on every button splits the row width equally, so adding a type narrows each
        // button.
        playlistTypes.forEach { item ->
            TextButton(
                onClick = { onChange(item) },
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp)
            ) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // No content description is set, so the label text under the icon is the
                    // button's only readable name.
                    Icon(
                        painter = painterResource(item.icon()),
                        contentDescription = null,
                        modifier = Modifier
                            .height(34.dp)
                    )

                    Text(
                        text = stringResource(item.title()),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    // The empty lambda means taps in the preview do nothing; the preview only shows the layout.
    BottomBar(onChange = {})
}

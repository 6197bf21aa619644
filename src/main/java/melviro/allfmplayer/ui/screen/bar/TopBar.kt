/*
 * Draws the app's header row, with the logo at one end and a text button at the other. The button
 * flips the repository's car mode and shows its current value. The row fills the width with the
 * primary container colour, and SpaceBetween pushes the two children to opposite edges.
 */
package melviro.allfmplayer.ui.screen.bar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import melviro.allfmplayer.R
import melviro.allfmplayer.data.repo.RadioRepository

@Composable
fun TopBar(repository: RadioRepository) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription marks the logo as decorative, so accessibility services and
        // semantics-based lookups pass over it.
        Image(
            painter = painterResource(R.drawable.allfm_logo),
            contentDescription = null,
            modifier = Modifier.height(40.dp)
        )
        // carMode is backed by Compose state, so the text follows each toggle.
        TextButton(onClick = { repository.toggleCarMode() }) {
            // The label names the current state, not the action. With carMode true it reads
            // car_mode_on (the tests look for "Car mode on"), and one tap swaps it to
            // car_mode_off.
            Text(stringResource(if (repository.carMode) R.string.car_mode_on else R.string.car_mode_off))
        }
    }
}

/*
 * Wraps content in a Material 3 theme whose colours follow the system dark setting, choosing
 * between two fixed schemes. Only primary, secondary and their containers are set, so every other
 * colour role keeps the Material default for light or dark.
 */
package melviro.allfmplayer.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF1A4D8F),
    secondary = Color(0xFF4A5A6A),
    primaryContainer = Color(0xFFD6E3FF),
    secondaryContainer = Color(0xFFE3E8EE)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFA9C7FF),
    secondary = Color(0xFFB8C4D0),
    primaryContainer = Color(0xFF0E3A70),
    secondaryContainer = Color(0xFF2E3A46)
)

@Composable
fun AllFMTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content
    )
}

@file:JvmName("MainActivityKt")

package melviro.allfmplayer

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import melviro.allfmplayer.ui.screen.main.MainScreen
import melviro.allfmplayer.ui.theme.AllFMTheme

/**
 * Renders MainScreen inside the app theme for the IDE preview only; it is never called at runtime.
 */
@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    AllFMTheme {
        MainScreen()
    }
}

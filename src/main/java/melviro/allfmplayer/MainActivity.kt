/*
 * Shows the app's main screen and prepares music playback: on creation the activity initializes
 * the injected music service, then renders the main screen inside the app theme on a full-size
 * background surface.
 */
package melviro.allfmplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import melviro.allfmplayer.manager.MusicService
import melviro.allfmplayer.ui.screen.main.MainScreen
import melviro.allfmplayer.ui.theme.AllFMTheme
import org.koin.android.ext.android.inject

class MainActivity : ComponentActivity() {

    /**
     * Koin's inject() resolves the service lazily, on first access in onCreate.
     */
    private val musicService: MusicService by inject()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Runs before setContent, so the service is initialized before the main screen first
        // composes.
        musicService.init(applicationContext)
        setContent {
            AllFMTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MainScreen()
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    // The preview never calls musicService.init.
    AllFMTheme {
        MainScreen()
    }
}

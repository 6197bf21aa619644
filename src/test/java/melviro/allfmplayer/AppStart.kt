package melviro.allfmplayer

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import melviro.allfmplayer.service.AllFMApplication
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StationServer

/**
 * The README's start, kept out of the test run: starts the station-server stand-in, points the
 * app at it and launches the app as Android does (AllFMApplication, then MainActivity), then prints
 * the screen's text and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = AllFMApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val stub = StationServer(freePort())
        stub.start()
        System.setProperty("allfm.server", stub.url)
        ActivityScenario.launch(MainActivity::class.java)
        waitFor { repository.stations.isNotEmpty() || repository.noResults }
        // Time for the images and the now-playing requests.
        val end = System.currentTimeMillis() + 3000
        waitFor { System.currentTimeMillis() > end }
        println(compose.onRoot().printToString())
        File("target/screen.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screen written to target/screen.png")
        stub.stop()
    }
}

package melviro.allfmplayer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import melviro.allfmplayer.data.repo.RadioRepository
import melviro.allfmplayer.manager.MusicManaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val repository get() = GlobalContext.get().get<RadioRepository>()
    private val manager get() = GlobalContext.get().get<MusicManaging>()

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun startShowsCarModeGridOfAllStationsQueuedWithoutPlaying() {
        ActivityScenario.launch(MainActivity::class.java)
        waitFor { shows("Harbor Radio") }
        assertEquals(7, repository.stations.size)
        assertEquals(repository.stations, manager.currentPlaylist.value)
        assertFalse(manager.isPlaying())
        compose.onNodeWithText("Car mode on").assertExists()
        assertFalse(shows("Local"))
    }
}

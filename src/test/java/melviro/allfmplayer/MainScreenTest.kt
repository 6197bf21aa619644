package melviro.allfmplayer

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import melviro.allfmplayer.data.dto.PlaylistType
import melviro.allfmplayer.data.repo.MetaRepositoring
import melviro.allfmplayer.data.repo.RadioRepositoryImpl
import melviro.allfmplayer.manager.PlayerState
import melviro.allfmplayer.service.RadioService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import stubs.StationServer

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun count(text: String) = count(hasText(text))
    /**
     * fetchSemanticsNodes lists the matches without asserting anything, so count gives 0 when
     * nothing matches and counts every duplicate, where onNode would fail in both cases.
     */
    private fun count(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().size
    private fun shows(text: String) = count(text) > 0

    private fun launch(carMode: Boolean = true, favorites: String? = null) {
        // commit rather than apply, so the values are written before the activity and repository
        // read them. A null favourites removes the key.
        context.getSharedPreferences("ALLFM", Context.MODE_PRIVATE).edit()
            .putBoolean("car_mode_on", carMode).putString("favorites", favorites).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Either outcome ends the wait, because the load-failure test needs the screen up even
        // while the server is down.
        waitFor { repository.stations.isNotEmpty() || repository.noResults }
        compose.waitForIdle()
    }

    /**
     * Builds a second repository over the same preferences and Koin's RadioService, then reloads
     * it, as the app would on its next start, to see what was saved.
     */
    private fun restarted() = RadioRepositoryImpl(context, GlobalContext.get().get()).also { runBlocking { it.reload() } }

    @Test
    fun startShowsCarModeGridOfAllStationsQueuedWithoutPlaying() {
        // Started without launch, so the preferences are those of a fresh sandbox. The assertions
        // show that this default is car mode on, with the grid and no Favorites text.
        ActivityScenario.launch(MainActivity::class.java)
        waitFor { shows("Harbor Radio") }
        assertEquals(7, repository.stations.size)
        // The whole list is queued, yet nothing plays until asked.
        assertEquals(repository.stations, manager.currentPlaylist.value)
        assertFalse(manager.isPlaying())
        compose.onNodeWithText("Car mode on").assertExists()
        compose.onNodeWithContentDescription("play").assertExists()
        assertFalse(shows("Favorites"))
    }

    @Test
    fun startWithoutCarModeQueuesTheFavorites() {
        // Favourites are stored as comma-separated voices. The queue is not in stored order:
        // "valley,anthem" comes back as Anthem Radio, then Valley Sound.
        launch(carMode = false, favorites = "valley,anthem")
        waitFor { manager.currentPlaylist.value?.size == 2 }
        assertEquals(listOf("Anthem Radio", "Valley Sound"), manager.currentPlaylist.value!!.map { it.name })
    }

    @Test
    fun eachTabShowsItsTitleAndTheStationsWithItsTag() {
        launch(carMode = false)
        // Each tab's title must match exactly 2 nodes, and the tab must list exactly the stations
        // whose tag equals its value. Favorites lists none, since launch removed the saved
        // favourites.
        for (type in PlaylistType.values()) {
            val title = context.getString(type.title())
            // onFirst, because the title can match more than one node.
            compose.onAllNodesWithText(title).onFirst().performClick()
            compose.waitForIdle()
            assertEquals(2, count(title))
            for (station in repository.stations) {
                val listed = type != PlaylistType.FAVORITES && station.tag == type.value
                // The station name is the assertion message, so a failure names the station.
                assertEquals(station.name, listed, shows(station.name))
            }
        }
    }

    @Test
    fun starTogglesAFavoriteKeptAfterRestart() {
        launch(carMode = false)
        // Nation One and Anthem Radio are both National, so both rows are on screen after this
        // tap.
        compose.onNodeWithText("National").performClick()
        for (name in listOf("Nation One", "Anthem Radio")) {
            // hasAnyAncestor ties each "menu" icon to the row holding that station's name. Tapping
            // that icon is the star that toggles the favourite.
            compose.onNode(hasContentDescription("menu") and hasAnyAncestor(hasText(name))).performClick()
        }
        compose.onNodeWithText("Favorites").performClick()
        compose.waitForIdle()
        assertTrue(shows("Nation One") && shows("Anthem Radio"))
        // The order differs from the tap order (Nation One was tapped first), so
        // repository.favorites is not kept in insertion order.
        assertEquals(listOf("Anthem Radio", "Nation One"), repository.favorites.map { it.name })
        assertEquals(repository.favorites, restarted().favorites)

        // A second tap on the same star removes the favourite, both from the open Favorites tab
        // and from storage.
        compose.onNode(hasContentDescription("menu") and hasAnyAncestor(hasText("Nation One"))).performClick()
        compose.waitForIdle()
        assertFalse(shows("Nation One"))
        assertEquals(listOf("Anthem Radio"), restarted().favorites.map { it.name })
    }

    @Test
    fun rowShowsItsStationsSongAndArtist() {
        launch(carMode = false)
        val songs = mapOf(
            "Harbor Radio" to listOf("Morning Tide • The Quay Band", "Salt Air • Mira Dune", "Lighthouse • North Pier"),
            "Valley Sound" to listOf("Green Hills • Orchard Five", "River Bend • Lena Stone"),
            "City Lights FM" to listOf("Neon Avenue • Metro Kids", "Late Train • Sam Arden"),
            "Nation One" to listOf("Wide Roads • Coast to Coast", "Open Fields • Anna Reed"),
            "Anthem Radio" to listOf("Long Way Home • The Milestones", "Summer Rain • Dara Vale"))
        // The National rows take the places of the Local ones, so each must drop the song it held.
        for (type in listOf(PlaylistType.LOCAL, PlaylistType.NATIONAL)) {
            compose.onNodeWithText(context.getString(type.title())).performClick()
            // Waits until every station of the tab has exactly one node holding both its name and
            // one of its own songs. A row still showing a song from the previous tab keeps the
            // wait going.
            waitFor {
                repository.stations.filter { it.tag == type.value }.all { station ->
                    songs.getValue(station.name).any { count(hasText(station.name) and hasText(it)) == 1 }
                }
            }
        }
        val harbor = repository.stations[0]
        val live = GlobalContext.get().get<RadioService>().rxLive(harbor.nowplaying.replace("http://", "https://")).blockingFirst()
        assertTrue("${live.name} • ${live.artist}" in songs.getValue(harbor.name))
    }

    @Test
    fun tappingARowPlaysItAndThePlayerButtonStopsIt() {
        launch(carMode = false)
        compose.onNodeWithText("Local").performClick()
        compose.onNodeWithText("Valley Sound").performClick()
        // One tap makes the row the current track and starts it.
        waitState(PlayerState.playing)
        assertEquals("Valley Sound", manager.currentTrack.value!!.name)
        // The name appears in two places once the station plays, and one of its songs must be
        // shown too.
        waitFor { count("Valley Sound") == 2 && (shows("Green Hills • Orchard Five") || shows("River Bend • Lena Stone")) }
        // Under Robolectric the stream is played as fast as it arrives, so it may be buffering again.
        waitFor { manager.isPlaying() }
        compose.onNodeWithContentDescription("stop").performClick()
        waitState(PlayerState.stopped)
        compose.waitForIdle()
        compose.onNodeWithContentDescription("play").assertExists()
        assertFalse(manager.isPlaying())
        // Closing the screen ends the player view's subscriptions.
        scenario.close()
        assertFalse(GlobalContext.get().get<MetaRepositoring>().station.hasObservers())
    }

    @Test
    fun carModeTogglesKeepsItsSettingAndAGridTilePlays() {
        // The default argument leaves car mode on.
        launch()
        compose.onNodeWithText("Car mode on").performClick()
        compose.waitForIdle()
        assertTrue(shows("Car mode off") && shows("Favorites"))
        // Each toggle is saved at once, so a fresh repository reads the new value.
        assertFalse(restarted().carMode)

        compose.onNodeWithText("Car mode off").performClick()
        compose.waitForIdle()
        assertFalse(shows("Favorites"))
        assertTrue(restarted().carMode)
        // Grid tiles are the clickable nodes inside the scrollable grid. Index 1, the second tile,
        // must play stations[1], so the tiles follow the station order.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))[1].performClick()
        waitState(PlayerState.playing)
        assertEquals(repository.stations[1], manager.currentTrack.value)
    }

    @Test
    fun loadFailureShowsTryAgainWhichReloadsOnceTheServerIsBack() {
        val server = StationServer(freePort())
        // TestApp sets the property again as each test's app starts, so this override lasts for
        // this test only.
        System.setProperty("allfm.server", server.url)
        launch()
        waitFor { shows("Can't load the station list") }
        // A server that takes the connection and never answers: the screen must not wait for it.
        ServerSocket(server.port, 50, InetAddress.getLoopbackAddress()).use {
            compose.onNodeWithText("Try again").performClick()
            waitFor { !shows("Can't load the station list") }
        }
        // Closing the socket ends the pending load with a failure, so the error text returns.
        waitFor { shows("Can't load the station list") }
        server.start()
        try {
            compose.onNodeWithText("Try again").performClick()
            waitFor { repository.stations.size == 7 }
            assertFalse(shows("Can't load the station list"))
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop()
        }
    }
}

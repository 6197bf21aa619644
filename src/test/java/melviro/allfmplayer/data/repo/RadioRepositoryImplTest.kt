/*
 * Tests RadioRepositoryImpl against an in-memory RadioService that can be switched between
 * unreachable and up, and that records every now-playing URL it is asked for. reload reports true
 * when it tries a fetch, even one that fails, and false once stations are loaded. Now-playing
 * results are cached per voice and requested over https.
 */
package melviro.allfmplayer.data.repo

import androidx.test.core.app.ApplicationProvider
import io.reactivex.Observable
import java.io.IOException
import kotlinx.coroutines.runBlocking
import melviro.allfmplayer.data.dto.Digital
import melviro.allfmplayer.data.dto.Song
import melviro.allfmplayer.data.dto.Station
import melviro.allfmplayer.service.RadioService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioRepositoryImplTest {
    private class Server : RadioService {
        var up = false
        val asked = mutableListOf<String>()

        override suspend fun getRadio(): Digital {
            if (!up) throw IOException("unreachable")
            // Returned in b, a order, so the test can see that the repository keeps the server's
            // order.
            return Digital(mutableListOf(station("b"), station("a")))
        }

        override fun rxLive(url: String): Observable<Song> = Observable.empty()

        override suspend fun getLive(url: String): Song {
            asked += url
            return Song("song of $url", "artist", "")
        }
    }

    private val server = Server()
    private val repository = RadioRepositoryImpl(ApplicationProvider.getApplicationContext(), server)

    @Test
    fun failedLoadSetsNoResultsAndOnlyTheFirstSuccessfulLoadFetches() = runBlocking {
        // A failed first load still reports true, sets noResults and leaves no stations.
        assertTrue(repository.reload())
        assertTrue(repository.noResults)
        assertTrue(repository.stations.isEmpty())

        server.up = true
        assertTrue(repository.reload())
        assertFalse(repository.noResults)
        assertEquals(listOf("b", "a"), repository.stations.map { it.voice })
        // Once stations are in, reload fetches nothing and returns false.
        assertFalse(repository.reload())
    }

    @Test
    fun nowPlayingAsksTheServerOncePerVoiceOverHttps() = runBlocking {
        val song = repository.nowPlaying(station("a"))
        // Same voice but a different name, so the answer comes from the cache and no second
        // request is made.
        assertEquals(song, repository.nowPlaying(station("a").copy(name = "renamed")))
        repository.nowPlaying(station("b"))
        // The http URLs are asked for as https, once per voice.
        assertEquals(listOf("https://host/a.xml", "https://host/b.xml"), server.asked)
    }

}

/**
 * Test stations differ only by voice, which also forms their http now-playing URL.
 */
private fun station(voice: String) = Station(voice, "", "http://host/$voice.xml", "", voice, "local")

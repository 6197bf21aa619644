/*
 * Checks playback end to end under Robolectric. It covers the foreground service and its
 * notification actions, the media session's callbacks and media buttons, browsing and playing for
 * Android Auto, audio-focus handling, and moving between tracks. The tests read private state of
 * the session and the player by reflection through field. They call the session's binder stub,
 * reached with host, the way an outside controller would. queueAll sets up the tests that don't
 * launch the activity: it loads the stations, queues them all and makes the first one current.
 */
package melviro.allfmplayer

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.media.session.ISessionCallback
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media.TestResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.exoplayer2.ExoPlayer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import melviro.allfmplayer.data.repo.MetaRepositoring
import melviro.allfmplayer.manager.MediaPlayer
import melviro.allfmplayer.manager.MediaSessionManager
import melviro.allfmplayer.manager.MusicService
import melviro.allfmplayer.manager.PlayerState
import melviro.allfmplayer.service.AutoService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so it reads the running test's repository on each use.
     */
    private val stations get() = repository.stations

    private fun queueAll() {
        runBlocking { repository.reload() }
        manager.updatePlaylist(stations, true, false)
        manager.changeTrack(0, false)
    }

    /**
     * The session's entry point for Android's media session service, which controllers and Android
     * Auto reach it through.
     */
    private fun MediaSessionCompat.host() = mediaSession.field("mCbStub") as ISessionCallback

    /**
     * Walks up the class chain until a class declares the field, then reads it with access forced,
     * which reaches private fields of library classes. A name declared nowhere fails once the
     * chain runs out.
     */
    private fun Any.field(name: String): Any? {
        var type: Class<*> = javaClass
        while (type.declaredFields.none { it.name == name }) type = type.superclass
        return type.getDeclaredField(name).apply { isAccessible = true }.get(this)
    }

    /**
     * Compares by equality with the repository's station at that index.
     */
    private fun waitTrack(index: Int) = waitFor { manager.currentTrack.value == stations[index] }

    @Test
    fun playbackStartsTheServiceWhoseNotificationControlsIt() {
        ActivityScenario.launch(MainActivity::class.java)
        waitFor { stations.isNotEmpty() }
        val meta = GlobalContext.get().get<MetaRepositoring>()
        // The metadata repository first follows stations[0], the queued start.
        waitFor { meta.station.value == stations[0] }
        // A station whose image can't be loaded is skipped: after the logo, the next station's
        // artwork still comes.
        meta.changeSong(stations[1].copy(img = ""))
        // test() subscribes a TestObserver now, so it counts the bitmaps emitted from here on.
        val art = meta.artBitmap.test()
        manager.changeTrack(0, true)
        waitState(PlayerState.playing)
        // Starting playback asks for MusicService. Robolectric only records the intent, so the
        // test builds the service from that intent itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(MusicService::class.java.name, started.component!!.className)

        val service = Robolectric.buildService(MusicService::class.java, started).create().get()
        // blockingFirst waits for the first song the metadata repository emits.
        val song = meta.playing.blockingFirst()
        lateinit var notification: Notification
        // The notification is read again on each pass, so the wait ends on the latest foreground
        // notification, once its title carries the song.
        waitFor {
            notification = shadowOf(service).lastForegroundNotification
            notification.extras.getString(Notification.EXTRA_TITLE) == song.name
        }
        assertEquals(song.artist, notification.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(notification.getLargeIcon())
        waitFor { art.valueCount() == 2 }
        // The three actions are, in order, previous, play/stop and next. The intent saved in each
        // PendingIntent is fed straight to onStartCommand below.
        val (previous, playStop, next) = notification.actions.map { shadowOf(it.actionIntent).savedIntent }

        // Taken now, before next replaces this player with a new one.
        val first = GlobalContext.get().get<MediaPlayer>().field("player") as ExoPlayer
        service.onStartCommand(next, 0, 1)
        waitTrack(1)
        // The first station's player is released once another stream takes its place.
        waitFor { !first.playbackLooper.thread.isAlive }
        service.onStartCommand(previous, 0, 2)
        waitTrack(0)
        waitFor { manager.isPlaying() }
        // The same play/stop intent toggles: it stops while playing and plays while stopped.
        service.onStartCommand(playStop, 0, 3)
        waitState(PlayerState.stopped)
        service.onStartCommand(playStop, 0, 4)
        waitState(PlayerState.playing)
        // The delete intent, sent when the notification is dismissed, stops playback and the
        // service itself.
        service.onStartCommand(shadowOf(notification.deleteIntent).savedIntent, 0, 5)
        waitState(PlayerState.stopped)
        assertEquals(MusicService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        manager.play()
        waitState(PlayerState.playing)
        // Removing the task stops playback too.
        service.onTaskRemoved(null)
        waitState(PlayerState.stopped)
    }

    @Test
    fun sessionAndMediaButtonsReachTheManager() {
        queueAll()
        // startMediaSession has to run before mediaSession is read, or the !! fails.
        val session = GlobalContext.get().get<MediaSessionManager>().apply { startMediaSession() }.mediaSession!!
        val host = session.host()
        // A controller built from the session token reads the playback state the session
        // publishes.
        val controller = MediaControllerCompat(app, session.sessionToken)

        host.onPlay("host", 0, 0)
        waitState(PlayerState.playing)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.playbackState.state)
        val song = GlobalContext.get().get<MetaRepositoring>().playing.blockingFirst()
        lateinit var metadata: MediaMetadataCompat
        waitFor {
            // Reads the metadata inside the session's implementation. Until metadata is first set
            // the field is null, and the pass returns false instead of failing.
            metadata = session.field("mImpl")!!.field("mMetadata") as MediaMetadataCompat? ?: return@waitFor false
            metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) == song.name
        }
        // The title carries the song, and the album carries the station name.
        assertEquals(stations[0].name, metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
        // Pause ends in the stopped state.
        host.onPause("host", 0, 0)
        waitState(PlayerState.stopped)
        host.onNext("host", 0, 0)
        waitTrack(1)
        host.onPrevious("host", 0, 0)
        waitTrack(0)
        host.onStop("host", 0, 0)
        waitState(PlayerState.stopped)
        // A lone key-up headset hook toggles, so stopped becomes playing.
        val headset = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)
        host.onMediaButton("host", 0, 0, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, headset), 0, null)
        waitState(PlayerState.playing)
        // A whole press, key down then key up, stops once and stays stopped, though the stream
        // is still loading.
        manager.play()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val press = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK))
            host.onMediaButton("host", 0, 0, press, 0, null)
        }
        waitState(PlayerState.stopped)
        // A second of looper time lets any delayed handling of the press run, and playback must
        // not start again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(PlayerState.stopped, manager.playingState.value)
        // Search ignores case, so "nation one" finds stations[3]. A search with no match stops
        // playback.
        host.onPlayFromSearch("host", 0, 0, "nation one", null)
        waitTrack(3)
        host.onPlayFromSearch("host", 0, 0, "no such station", null)
        waitState(PlayerState.stopped)

        // A media-button broadcast to the app's own package reaches the manager too. The intent is
        // reused, and putExtra replaces the key event: next moves from track 3 to 4, then pause
        // stops.
        val button = Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.packageName)
        app.sendBroadcast(button.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)))
        waitTrack(4)
        app.sendBroadcast(button.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE)))
        waitState(PlayerState.stopped)
    }

    @Test
    fun autoBrowsesThePlaylistsAndPlaysAStationByMediaId() {
        // Built directly, as Android Auto would bind to it.
        val service = Robolectric.buildService(AutoService::class.java).create().get()
        assertEquals("root", service.onGetRoot("car", 1, null)!!.rootId)
        val root = TestResult<MutableList<MediaItem>>()
        service.onLoadChildren("root", root)
        // The stations load off the main thread, so the playlists come once they are in.
        assertNull(root.sent)
        waitFor { root.sent != null }
        // One browsable folder per playlist, with favourites first.
        assertEquals(listOf("favorites", "local", "national", "internet"), root.sent!!.map { it.mediaId })
        assertTrue(root.sent!!.all { it.isBrowsable })

        val national = TestResult<MutableList<MediaItem>>()
        // The stations are loaded by now, so the result is sent during the call, with no waiting.
        service.onLoadChildren("national", national)
        // A child's id is the playlist id, a dot and its index in that playlist.
        assertEquals(listOf("national.0", "national.1"), national.sent!!.map { it.mediaId })
        assertEquals(listOf("Nation One", "Anthem Radio"), national.sent!!.map { it.description.title.toString() })
        assertTrue(national.sent!!.all { it.isPlayable })

        // "national.1" resolves to the second National station, Anthem Radio, and plays it.
        GlobalContext.get().get<MediaSessionManager>().mediaSession!!.host().onPlayFromMediaId("car", 0, 0, "national.1", null)
        waitFor { manager.currentTrack.value?.name == "Anthem Radio" }
        waitState(PlayerState.playing)
    }

    @Test
    fun audioFocusStopsDucksAndResumes() {
        queueAll()
        manager.play()
        // Robolectric's shadow records the last focus request and the last abandoned listener.
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val request = audio.lastAudioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint)
        waitState(PlayerState.playing)
        // The listener is the app's focus handler, which the test calls as the system would.
        val focus = request.listener

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // Checked without waiting, because a transient loss stops playback within the call.
        assertEquals(PlayerState.stopped, manager.playingState.value)
        // A transient loss keeps focus, so no listener has been abandoned.
        assertNull(audio.lastAbandonedAudioFocusListener)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        waitState(PlayerState.playing)

        val player = GlobalContext.get().get<MediaPlayer>().field("player") as ExoPlayer
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        // Ducking lowers the ExoPlayer volume below 1, and the next gain restores it to exactly 1.
        waitFor { player.volume < 1f }
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        waitFor { player.volume == 1f }

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(PlayerState.stopped, manager.playingState.value)
        // A permanent loss gives focus up, abandoning the same listener.
        assertEquals(focus, audio.lastAbandonedAudioFocusListener)
    }

    @Test
    fun nextAndPreviousWrapAnEndedStreamMovesOnAndBadIndexesAreIgnored() {
        queueAll()
        // With the last station current, next wraps to index 0 and previous wraps back to the
        // last.
        manager.changeTrack(stations.size - 1, false)
        manager.next()
        assertEquals(stations[0], manager.currentTrack.value)
        manager.previous()
        assertEquals(stations.last(), manager.currentTrack.value)
        // Pushing ended into the player's status stream acts like next: from the last station it
        // wraps to 0.
        GlobalContext.get().get<MediaPlayer>().status.onNext(PlayerState.ended)
        assertEquals(stations[0], manager.currentTrack.value)
        // Indexes outside 0 to size-1 leave the current track unchanged.
        manager.changeTrack(stations.size, true)
        manager.changeTrack(-1, true)
        assertEquals(stations[0], manager.currentTrack.value)
    }
}

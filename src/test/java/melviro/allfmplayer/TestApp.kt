package melviro.allfmplayer

import android.app.Application
import android.content.Context
import android.os.Looper
import com.squareup.picasso.PicassoProvider
import java.net.ServerSocket
import java.time.Duration
import melviro.allfmplayer.data.repo.RadioRepository
import melviro.allfmplayer.di.appModule
import melviro.allfmplayer.manager.MusicManaging
import melviro.allfmplayer.manager.PlayerState
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.context.unloadKoinModules
import org.koin.dsl.bind
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StationServer

/**
 * Robolectric gives each test a new Application in a sandbox whose statics, Koin's GlobalContext
 * among them, stay: Koin starts once as AllFMApplication starts it, and each later test gets fresh
 * singles bound to its own Application. The app points at the station-server stand-in.
 */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Android makes the manifest's providers as the app starts; Robolectric only when one is
        // first asked for, so Picasso's is made here as Picasso.get() needs it.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        System.setProperty("allfm.server", stub.url)
        val koin = GlobalContext.getOrNull()
        if (koin == null) {
            startKoin {
                androidContext(this@TestApp)
                modules(appModule)
            }
        } else {
            unloadKoinModules(appModule)
            koin.loadModules(listOf(module { single<Application> { this@TestApp } bind Context::class }))
            loadKoinModules(appModule)
        }
    }

    companion object {
        val stub: StationServer by lazy { StationServer(freePort()).apply { start() } }
    }
}

fun freePort() = ServerSocket(0).use { it.localPort }

/** The app's own singles, as Koin holds them for the running test. */
val repository: RadioRepository get() = GlobalContext.get().get()
val manager: MusicManaging get() = GlobalContext.get().get()

fun waitState(state: PlayerState) = waitFor { manager.playingState.value == state }

/**
 * Idles the main looper, where ExoPlayer and the app post their work, until the condition holds.
 * The clock moves about as fast as real time, so a stream plays no faster than the stand-in sends.
 */
fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

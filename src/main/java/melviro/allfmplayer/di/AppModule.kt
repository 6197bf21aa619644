/*
 * Registers the app's services, repository, managers and player as Koin singletons, each bound
 * either to an interface or to its own class. Every get() is resolved by type when an instance is
 * first requested, so the order of declarations here does not matter.
 */
package melviro.allfmplayer.di

import melviro.allfmplayer.data.repo.MetaRepositoring
import melviro.allfmplayer.data.repo.MetaRepository
import melviro.allfmplayer.data.repo.RadioRepository
import melviro.allfmplayer.data.repo.RadioRepositoryImpl
import melviro.allfmplayer.manager.AudioFocusManager
import melviro.allfmplayer.manager.MediaPlayer
import melviro.allfmplayer.manager.MediaSessionManager
import melviro.allfmplayer.manager.MusicManager
import melviro.allfmplayer.manager.MusicManaging
import melviro.allfmplayer.manager.MusicService
import melviro.allfmplayer.service.RadioService
import melviro.allfmplayer.service.RadioServiceFactory
import melviro.allfmplayer.service.RadiusXmlService
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val appModule = module {
    // Service
    single<RadioService> { RadioServiceFactory.stationService() }
    // The XML service gets its own binding so that get() can tell it apart from RadioService by
    // type.
    single<RadiusXmlService> { RadioServiceFactory.makeRetrofitServiceXML() }

    // Repository
    single<RadioRepository> {
        RadioRepositoryImpl(
            androidContext(),
            service = get()
        )
    }

    // Manager
    single<MusicManaging> {
        // Its three get() arguments resolve to single instances, so it shares them with any other
        // consumer.
        MusicManager(
            androidContext(),
            audioFocusManager = get(),
            mediaPlayer = get(),
            metaRepository = get()
        )
    }
    single { AudioFocusManager(androidContext()) }
    single { MediaSessionManager(context = androidContext(), metaRepository = get(), musicManager = get()) }
    single { MediaPlayer(androidContext()) }
    single { MusicService() }
    single<MetaRepositoring> {
        // Two get() calls resolve to the two separate service bindings above.
        MetaRepository(
            androidContext(),
            radioService = get(),
            radiusApiServiceXML = get()
        )
    }
}

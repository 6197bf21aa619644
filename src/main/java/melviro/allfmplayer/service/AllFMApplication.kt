/*
 * Starts Koin once at process start with Android logging off, the application as the Android
 * context and appModule as its module, so later injections can resolve.
 */
package melviro.allfmplayer.service

import android.app.Application

import melviro.allfmplayer.di.appModule

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class AllFMApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidLogger(Level.NONE)
            androidContext(this@AllFMApplication)
            modules(appModule)
        }
    }
}

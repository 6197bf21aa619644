/*
 * Runs an Android foreground service that keeps a media notification in step with the current
 * song, the play state and the artwork. On Android O and later, onCreate first posts a bare
 * foreground notification. It then starts the media session and combines three streams, and every
 * combined value rebuilds and reposts the notification. The notification buttons send service
 * intents back into onStartCommand, which passes them to the music manager. Callers use init and
 * start to launch the service when playback begins, and stop clears the subscriptions, closes the
 * player and stops the service.
 */
package melviro.allfmplayer.manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo

import melviro.allfmplayer.MainActivity
import melviro.allfmplayer.R
import melviro.allfmplayer.data.dto.Song
import melviro.allfmplayer.data.repo.MetaRepositoring
import melviro.allfmplayer.utils.Logger
import melviro.allfmplayer.utils.isRunning

import org.koin.android.ext.android.inject

class MusicService : Service() {

    /**
     * Koin's inject() is a lazy delegate, so these are resolved on first access rather than at
     * construction.
     */
    private val musicManager: MusicManaging by inject()
    private val mediaSessionManager: MediaSessionManager by inject()
    private val metaRepository: MetaRepositoring by inject()
    /**
     * Holds the subscriptions made in onCreate and init. clear() in stop disposes them but leaves
     * the container able to take new ones.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        Logger.d(TAG, "onCreate")
        super.onCreate()
        // A service started with startForegroundService must call startForeground soon. The real
        // notification may come later, because combineLatest waits for all three streams, so a
        // bare one is posted first.
        if (isOreoPlus()) {
            setupFakeNotification()
        }
        mediaSessionManager.startMediaSession()
        // combineLatest emits nothing until each of the three streams has emitted once, then emits
        // again on any change. For example, a new artBitmap with the same song reposts the
        // notification with the new art.
        Observables.combineLatest(
            metaRepository.playing,
            musicManager.playingState.map { it == PlayerState.playing },
            metaRepository.artBitmap
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { (song: Song, isPlaying: Boolean, bitmap: Bitmap) ->
                try {
                    // Runs on the main thread because of observeOn above.
                    setupNotification(song, isPlaying, bitmap, applicationContext)
                } catch (e: Exception) {
                    // Exceptions are only logged, so a failed post does not end the subscription
                    // and later values still update the notification.
                    Logger.d(TAG, "SetupNotification Exception: $e")
                }
            }
            .addTo(compositeDisposable)

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.d(TAG, "onStartCommand " + intent?.action)
        // A null intent or an unknown action does nothing. PLAY and PAUSE both toggle through
        // playStop.
        when (intent?.action) {
            MusicManagerAction.PLAY.value -> musicManager.playStop()
            MusicManagerAction.PAUSE.value -> musicManager.playStop()
            MusicManagerAction.NEXT.value -> musicManager.next()
            MusicManagerAction.PREVIOUS.value -> musicManager.previous()
            MusicManagerAction.CLOSE.value -> stop(applicationContext)
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // start requests are pending.
        return Service.START_NOT_STICKY
    }

    /**
     * Swiping the app out of recents shuts down the player and ends the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Logger.d(TAG, "onTaskRemoved")
        stop(applicationContext)
        stopSelf()
    }

    /**
     * Starts the service each time the state changes to playing. distinctUntilChanged stops
     * repeated playing values from calling start again. Nothing here stops the service.
     */
    fun init(context: Context) {
        musicManager.playingState.map { it == PlayerState.playing }
            .distinctUntilChanged()
            .subscribe { playing ->
                if (playing) {
                    start(context)
                }
            }
            .addTo(compositeDisposable)
    }

    fun start(context: Context) {
        // Skips the start request when the service is already running.
        if (!isRunning(context, MusicService::class.java)) {
            Logger.d(TAG, "service started")
            if (isOreoPlus()) {
                try {
                    // Any exception is logged and swallowed, and the service then stays unstarted.
                    context.startForegroundService(Intent(context, MusicService::class.java))
                } catch (e: Exception) {
                    Logger.d(TAG, "startForegroundService Exception: $e")
                }
            } else {
                context.startService(Intent(context, MusicService::class.java))
            }
        }
    }

    private fun stop(context: Context) {
        Logger.d(TAG, "service stop")
        // Disposes the notification subscription and the one from init before the player is
        // closed.
        compositeDisposable.clear()
        musicManager.closeMusicPlayer()
        context.stopService(Intent(context, MusicService::class.java))
    }

    private fun setupNotification(song: Song, isPlaying: Boolean, bitmap: Bitmap, context: Context) {
        Logger.d(TAG, "setupNotification")
        if (isOreoPlus()) {
            val notificationManager = getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            val name: CharSequence = resources.getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_LOW
            val notificationChannel = NotificationChannel(notificationChannel(), name, importance)
            notificationChannel.enableLights(false)
            notificationChannel.enableVibration(false)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // The same PLAY action toggles playback whichever icon is shown.
        val playPauseDrawable = if (isPlaying) R.drawable.player_pause else R.drawable.player_play
        val notificationIntent = Intent(context, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            .or(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code is the current time truncated to Int, so it changes between calls.
        val notificationTapIntent = PendingIntent.getActivity(
            context, System.currentTimeMillis().toInt(),
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT.or(PendingIntent.FLAG_IMMUTABLE)
        )
        val builder = NotificationCompat.Builder(applicationContext, notificationChannel())
            .setContentTitle(song.name)
            .setContentText(song.artist)
            .setSmallIcon(R.drawable.allfm_logo_dark)
            .setLargeIcon(bitmap)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setWhen(0)
            .setShowWhen(isPlaying)
            .setUsesChronometer(isPlaying)
            .setContentIntent(notificationTapIntent)
            .setOngoing(isPlaying)
            .setChannelId(notificationChannel())
            .setCategory(Notification.CATEGORY_SERVICE)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(mediaSessionManager.mediaSession?.sessionToken)
            )
            .addAction(R.drawable.player_prev, "Prev", getIntent(MusicManagerAction.PREVIOUS))
            .addAction(playPauseDrawable, "PlayStop", getIntent(MusicManagerAction.PLAY))
            .addAction(R.drawable.player_next, "Next", getIntent(MusicManagerAction.NEXT))
            .setDeleteIntent(getIntent(MusicManagerAction.CLOSE))
        // The fixed id makes each call replace the same notification, including the bare one from
        // setupFakeNotification.
        startForeground(notificationId(), builder.build())

        // Shortly after posting, leave the foreground state while not playing so the notification can be dismissed
        Handler(Looper.getMainLooper()).postDelayed({
            // isPlaying is the value captured when this notification was built.
            // stopForeground(false) leaves the notification visible.
            if (!isPlaying) {
                stopForeground(false)
            }
        }, 200)
    }

    /**
     * Every action uses request code 0. The PendingIntents still differ, because the intent action
     * is part of their identity.
     */
    private fun getIntent(action: MusicManagerAction): PendingIntent {
        val intent = Intent(this, MusicService::class.java)
        intent.action = action.toString()

        return PendingIntent.getService(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT.or(PendingIntent.FLAG_IMMUTABLE)
        )
    }

    private fun isOreoPlus(): Boolean {
        // API 26, where NotificationChannel and startForegroundService are available.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    /**
     * Creates the channel and enters the foreground with an empty title and text, using the same
     * id that setupNotification later replaces.
     */
    private fun setupFakeNotification() {
        val notificationManager = getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        val name: CharSequence = resources.getString(R.string.app_name)
        val importance = NotificationManager.IMPORTANCE_LOW
        val notificationChannel = NotificationChannel(notificationChannel(), name, importance)
        notificationChannel.enableLights(false)
        notificationChannel.enableVibration(false)
        notificationManager.createNotificationChannel(notificationChannel)

        val builder = NotificationCompat.Builder(applicationContext, notificationChannel())
            .setContentTitle("")
            .setContentText("")
            .setSmallIcon(R.drawable.allfm_logo_dark)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setChannelId(notificationChannel())
            .setCategory(Notification.CATEGORY_SERVICE)
        startForeground(notificationId(), builder.build())
    }

    private fun notificationChannel(): String {
        // The app name string serves as the channel id for channel creation and for both
        // notification builders.
        return applicationContext.getString(R.string.app_name)
    }

    private fun notificationId(): Int {
        return 100
    }

    companion object {
        private const val TAG = "MusicService"
    }
}

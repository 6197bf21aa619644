package melviro.allfmplayer.utils

import android.app.ActivityManager
import android.app.Service
import android.content.Context

/**
 * getRunningServices still lists the caller's own services, which is all that is asked here.
 */
@Suppress("DEPRECATION")
fun isRunning(context: Context, serviceClass: Class<out Service>): Boolean {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
}

/*
 * Sends debug messages to Logcat under the given tag, so all logging goes through one call.
 */
package melviro.allfmplayer.utils

import android.util.Log

object Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}

/*
 * Forwards tagged messages to android.util.Log at debug, warning and error levels; Robolectric
 * tests read them back through ShadowLog.
 */
package live.hms.video.utils

import android.util.Log

object HMSLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}

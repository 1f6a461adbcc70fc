package live.hms.video.utils

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs a coroutine's uncaught exception under the given tag instead of letting it go unseen.
 */
fun exceptionSurfacer(tag: String) = CoroutineExceptionHandler { _, throwable ->
    HMSLogger.e(tag, "Uncaught exception: ${throwable.stackTraceToString()}")
}

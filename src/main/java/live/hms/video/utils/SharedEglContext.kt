/*
 * Kotlin's lazy is synchronized by default, so concurrent first reads still create a single
 * EglBase.
 */
package live.hms.video.utils

import org.webrtc.EglBase

/**
 * One EglBase, created on first use, whose context every texture helper shares.
 */
object SharedEglContext {
    val context: EglBase.Context by lazy { EglBase.create().eglBaseContext }
}

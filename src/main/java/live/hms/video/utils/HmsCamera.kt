/*
 * Picks a Camera2 device by facing through webrtc's Camera2Enumerator. Each device name is
 * classified as front, back or neither, and the first match wins. When nothing matches, the error
 * is queued, flushed to analytics and only then thrown, so the report is out before the caller
 * sees the failure.
 */
package live.hms.video.utils

import android.content.Context
import live.hms.video.error.ErrorFactory
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing
import org.webrtc.Camera2Enumerator

class HmsCamera(context: Context, private val analyticsEventsService: AnalyticsEventsService) {

    val enumerator = Camera2Enumerator(context)

    /**
     * The first camera of the given facing. When there is none, the failure is reported to
     * analytics before it is thrown.
     */
    fun getDeviceId(facing: CameraFacing): String =
        enumerator.deviceNames.firstOrNull { getCameraFaceFromId(it) == facing } ?: run {
            // CantAccessCaptureDevice always marks this error as terminal.
            val e = ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                ErrorFactory.Action.TRACK, "camera", "No camera with facing $facing was found.",
            )
            // Flushing here, rather than waiting for a later flush, delivers the report even
            // though the throw ends this path.
            analyticsEventsService.queue(AnalyticsEventFactory.videoPublishFail(e)).flush()
            throw e
        }

    /**
     * Null when the camera is neither front nor back facing, e.g. an external camera.
     */
    fun getCameraFaceFromId(deviceId: String): CameraFacing? = when {
        // Front is checked first, so a device reported as both front and back counts as FRONT.
        enumerator.isFrontFacing(deviceId) -> CameraFacing.FRONT
        enumerator.isBackFacing(deviceId) -> CameraFacing.BACK
        else -> null
    }
}

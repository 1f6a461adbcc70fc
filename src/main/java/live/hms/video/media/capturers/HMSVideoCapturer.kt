/*
 * Wraps a WebRTC camera capturer that feeds frames into a video source, choosing capture sizes and
 * frame rates from what the current camera supports. Construction creates a texture helper on its
 * own thread and resolves the device id for the configured facing. It then creates the capturer
 * with a handler that only logs, and initializes it with the source's observer, so start can
 * follow at once. Camera switches pass through three overloads, ending in one that suspends until
 * WebRTC reports success or error. Only success updates the stored facing and device id, which
 * later format lookups read.
 */
package live.hms.video.media.capturers

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HmsCamera
import live.hms.video.utils.SharedEglContext
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerationAndroid.CaptureFormat.FramerateRange
import org.webrtc.CameraVideoCapturer
import org.webrtc.Size
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

/**
 * Frames go to the observer of the source given at construction, because init reads
 * source.capturerObserver only once.
 */
class HMSVideoCapturer(
    val context: Context,
    var source: VideoSource,
    private var settings: HMSVideoTrackSettings,
    private val analyticsEventsService: AnalyticsEventsService,
) : HMSCapturer {

    companion object {
        private const val LOCAL_CAMERA_CAPTURER_THREAD = "local-camera-capturer-thread"
        const val TAG = "HMSVideoCapturer"
    }

    /**
     * Created at construction on a thread named by LOCAL_CAMERA_CAPTURER_THREAD and tied to the
     * shared EGL context.
     */
    val surfaceTexture: SurfaceTextureHelper =
        SurfaceTextureHelper.create(LOCAL_CAMERA_CAPTURER_THREAD, SharedEglContext.context)

    private var hmsCamera: HmsCamera = HmsCamera(context, analyticsEventsService)
    /**
     * This is the device the capturer opens first. It changes only in onCameraSwitchDone, and
     * getClosestSizeAndFps and the log prefix read it.
     */
    private var currentCameraDeviceId: String = hmsCamera.getDeviceId(settings.cameraFacing)

    /**
     * The events handler only logs: camera errors at error level and every other event at debug
     * level.
     */
    private val capturer: CameraVideoCapturer =
        hmsCamera.enumerator.createCapturer(
            currentCameraDeviceId,
            object : CameraVideoCapturer.CameraEventsHandler {
                // Built on each read, so that after a camera switch it names the current device.
                val logPrefix get() = "DeviceName=$currentCameraDeviceId CameraVideoCapturer.CameraEventsHandler."
                override fun onCameraError(errorDescription: String?) {
                    HMSLogger.e(TAG, logPrefix + "onCameraError: $errorDescription")
                }

                override fun onCameraDisconnected() {
                    HMSLogger.d(TAG, logPrefix + "onCameraDisconnected")
                }

                override fun onCameraFreezed(errorDescription: String?) {
                    HMSLogger.d(TAG, logPrefix + "onCameraFreezed: $errorDescription")
                }

                override fun onCameraOpening(cameraName: String?) {
                    HMSLogger.d(TAG, logPrefix + "onCameraOpening: $cameraName")
                }

                override fun onFirstFrameAvailable() {
                    HMSLogger.d(TAG, logPrefix + "onFirstFrameAvailable")
                }

                override fun onCameraClosed() {
                    HMSLogger.d(TAG, logPrefix + "onCameraClosed")
                }
            },
        )

    init {
        // This init runs after the property initializers above, so the capturer and texture helper
        // already exist; start relies on this having run.
        capturer.initialize(surfaceTexture, context, source.capturerObserver)
    }

    internal suspend fun setSettings(newSettings: HMSVideoTrackSettings) {
        val oldSettings = settings
        // Settings are stored before the format lookup so that getClosestSizeAndFps reads the new
        // resolution and frame rate. The facing changes only once the switch below succeeds.
        settings = newSettings.copy(cameraFacing = oldSettings.cameraFacing)

        // The format changes only when resolution or max frame rate differs. For example, 640x480
        // at 30 to 1280x720 at 30 triggers the lookup, while a change of facing alone skips it.
        if (newSettings.resolution != oldSettings.resolution ||
            newSettings.maxFrameRate != oldSettings.maxFrameRate
        ) {
            val (size, fpsRange) = getClosestSizeAndFps()
            // A chosen range with max 30000 gives 30 frames per second here.
            capturer.changeCaptureFormat(size.width, size.height, fpsRange.max / 1000)
        }
        if (newSettings.cameraFacing != oldSettings.cameraFacing) {
            // With a null listener, a failed switch is only logged and this method still returns
            // normally, leaving the old facing in settings.
            switchCamera(newSettings.cameraFacing, null)
        }
    }

    suspend fun switchCamera(onAction: HMSActionResultListener?) {
        // Toggles against the stored facing, which changes only after a switch succeeds.
        val facing = when (settings.cameraFacing) {
            CameraFacing.FRONT -> CameraFacing.BACK
            CameraFacing.BACK -> CameraFacing.FRONT
        }
        switchCamera(facing, onAction)
    }

    suspend fun switchCamera(face: CameraFacing, onAction: HMSActionResultListener?) {
        // A failure here, including from the device id lookup, is handed to onAction. Cancellation
        // is passed on.
        kotlin.runCatching {
            val deviceId = hmsCamera.getDeviceId(face)
            switchCamera(deviceId, face,onAction)
        }.onFailure {
            if (it is CancellationException) throw it
            // Any other throwable is wrapped as a non-terminal generic track error whose message
            // is its string form.
            onAction?.onError(
                it as? HMSException
                    ?: ErrorFactory.TracksErrors.GenericTrack(ErrorFactory.Action.TRACK, "$it", isTerminal = false),
            )
        }
    }

    /**
     * With givenFace null, the facing is looked up from the device id; if it cannot be found,
     * onAction gets an error and the capturer is left untouched.
     */
    suspend fun switchCamera(deviceId : String,givenFace : CameraFacing?,onAction: HMSActionResultListener?) {
        // Matching the current id reports success without calling the capturer at all.
        if (deviceId == currentCameraDeviceId) {
            // Already switched to the given camera.
            HMSLogger.w(TAG, "switchCamera: Ignoring request to switch from $currentCameraDeviceId -> $deviceId")
            onAction?.onSuccess()
            return
        }
        val cameraFace = givenFace ?: hmsCamera.getCameraFaceFromId(deviceId)
        if (cameraFace == null) {
            val error =
                ErrorFactory.TracksErrors.GenericTrack(
                    ErrorFactory.Action.TRACK,
                    "It cannot be determined if $deviceId is front facing or back facing. Camera was not switched.",
                    isTerminal = false,
                )
            onAction?.onError(error)
            return
        }

        // Turns the switch callbacks into a suspension point: it completes with null on success or
        // with the error description on failure.
        val completion = CompletableDeferred<String?>()

        capturer.switchCamera(
            object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    // The facing stored is the one resolved before the switch, not the
                    // isFrontCamera flag WebRTC passes back.
                    this@HMSVideoCapturer.settings.cameraFacing = cameraFace
                    this@HMSVideoCapturer.currentCameraDeviceId = deviceId
                    onAction?.onSuccess()
                    completion.complete(null)
                }

                override fun onCameraSwitchError(errorDescription: String) {
                    val error = ErrorFactory.TracksErrors.GenericTrack(
                        ErrorFactory.Action.TRACK,
                        errorDescription,
                    )
                    // Marked non-terminal, so the track is treated as recoverable after a failed
                    // switch.
                    error.setTerminal(false)
                    onAction?.onError(error)
                    completion.complete(errorDescription)
                }
            },
            deviceId,
        )

        // Suspends until one of the two callbacks completes; the error is logged after onAction
        // has already been told.
        completion.await()?.let { errorDescription ->
            HMSLogger.e(TAG, "Implement onAction to be made aware of these. $errorDescription")
        }
    }

    override fun start() {
        // Throws CantAccessCaptureDevice if the current device lists no formats, so capture does
        // not start.
        val (size, fpsRange) = getClosestSizeAndFps()
        capturer.startCapture(size.width, size.height, fpsRange.max / 1000)
    }

    override fun stop() {
        capturer.stopCapture()
    }

    private fun getClosestSizeAndFps(): Pair<Size, FramerateRange> {
        val sizes = mutableListOf<Size>()
        val fpsRanges = mutableListOf<FramerateRange>()
        // Each supported format adds one size and one frame rate range, so both lists grow in
        // step.
        hmsCamera.enumerator.getSupportedFormats(currentCameraDeviceId).forEach {
            sizes.add(
                Size(
                    it.width,
                    it.height,
                ),
            )
            fpsRanges.add(FramerateRange(it.framerate.min, it.framerate.max))
        }
        if (sizes.isEmpty() || fpsRanges.isEmpty()) {
            val e = ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                ErrorFactory.Action.TRACK, "camera",
                "Camera occupied. Sizes was $sizes and fpsRanges are $fpsRanges both must be non-empty.",
            )
            // The failure event is queued and flushed before the throw, so it is sent even though
            // the exception then propagates to the caller.
            analyticsEventsService.queue(
                AnalyticsEventFactory.videoPublishFail(e),
            ).flush()
            throw e
        }
        HMSLogger.d(TAG, "[Device=$currentCameraDeviceId] Supported Sizes: $sizes")
        HMSLogger.d(TAG, "[Device=$currentCameraDeviceId] Supported FrameRate Ranges: $fpsRanges")

        // The resolution and frame rate asked for may not be supported. Capture uses the nearest
        // match and the top of the chosen frame rate range. Ranges are in thousandths of fps.
        val closestSupportedSize =
            CameraEnumerationAndroid.getClosestSupportedSize(sizes, settings.resolution.width, settings.resolution.height)
        val closestSupportedFpsRange =
            CameraEnumerationAndroid.getClosestSupportedFramerateRange(fpsRanges, settings.maxFrameRate)

        HMSLogger.d(
            TAG,
            "[Device=$currentCameraDeviceId] Using Size=$closestSupportedSize FrameRate Range=$closestSupportedFpsRange",
        )

        return Pair(closestSupportedSize, closestSupportedFpsRange)
    }

    fun getInputResolution(): Pair<Size, Int> {
        // Returns the requested resolution and max frame rate from settings, not the nearest
        // supported format that capture is actually using.
        return Pair(Size(settings.resolution.width, settings.resolution.height), settings.maxFrameRate)
    }
    fun changeInputFps(fps: Int) {
        // Passes the requested resolution straight through without the nearest-size lookup, and
        // does not store the new fps in settings.
        capturer.changeCaptureFormat(settings.resolution.width, settings.resolution.height, fps)
    }
}

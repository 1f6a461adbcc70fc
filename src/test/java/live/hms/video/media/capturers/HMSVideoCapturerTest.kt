/*
 * Drives HMSVideoCapturer against Robolectric cameras and checks it through logs: its own tagged
 * lines, plus org.webrtc camera pipeline lines collected by a handler on the java.util.logging
 * logger. The tests cover opening at the closest format and frame rate, failures that are reported
 * to analytics and then thrown, switching by facing or by device id, settings changes that restart
 * or reopen the camera, and fps changes. The settings object is shared, and switches change its
 * facing in place.
 */
package live.hms.video.media.capturers

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.params.StreamConfigurationDuration
import android.util.Range
import android.util.Size
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import live.hms.video.await
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEvent
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.settings.HMSVideoResolution
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing
import live.hms.video.sdk.HMSActionResultListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import org.webrtc.Size as WebrtcSize
import org.webrtc.VideoSource

@RunWith(RobolectricTestRunner::class)
class HMSVideoCapturerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Analytics events, in the order each flush delivered them.
     */
    private val sent = CopyOnWriteArrayList<AnalyticsEvent>()
    /**
     * Messages of org.webrtc log records, filled by the handler below.
     */
    private val webrtcLog = CopyOnWriteArrayList<String>()

    // Held here, so that the logger that org.webrtc.Logging falls back to keeps this handler.
    private val webrtcLogger = Logger.getLogger("org.webrtc.Logging").apply {
        addHandler(object : Handler() {
            // Keeps only the message text, which awaitLogged searches.
            override fun publish(record: LogRecord) { webrtcLog.add(record.message) }
            override fun flush() {}
            override fun close() {}
        })
    }

    /**
     * The logger outlives the test, so its handler is removed to stop it collecting into this
     * test's list.
     */
    @After
    fun removeLogHandler() = webrtcLogger.handlers.forEach(webrtcLogger::removeHandler)

    /**
     * No camera offers 600x460 at 24 fps, so the tests expect the closest format, 640x480.
     * Switches change cameraFacing on this very object.
     */
    private val settings = HMSVideoTrackSettings(HMSVideoResolution(600, 460), 24, CameraFacing.FRONT)

    /**
     * Records callbacks in order: "success", or the exception itself.
     */
    private class Outcomes : HMSActionResultListener {
        val received = CopyOnWriteArrayList<Any>()
        override fun onSuccess() { received.add("success") }
        override fun onError(error: HMSException) { received.add(error) }
    }

    /** What HMSVideoCapturer and the webrtc camera pipeline have logged so far. */
    private fun logged() = ShadowLog.getLogsForTag(HMSVideoCapturer.TAG).map { it.msg } + webrtcLog

    /**
     * Searches every line so far, not just the last one, for up to 5 seconds.
     */
    private fun awaitLogged(text: String) =
        await(5000, { "never logged: $text in ${logged()}" }) { logged().any { text in it } }

    /**
     * Registers camera 0 (back) and camera 1 (front) before building, since building needs a
     * camera with the requested facing.
     */
    private fun frontAndBackCapturer(): HMSVideoCapturer {
        addBackAndFrontCameras()
        return HMSVideoCapturer(context, VideoSource(0L), settings, AnalyticsEventsService { sent.add(it) })
    }

    @Test
    fun startOpensTheRequestedCameraAtTheClosestFormatAndStopClosesIt() {
        val capturer = frontAndBackCapturer()
        capturer.start()
        // FRONT resolves to camera 1.
        awaitLogged("DeviceName=1 CameraVideoCapturer.CameraEventsHandler.onCameraOpening: 1")
        // Of 1280x720 and 640x480, 640x480 is closer to the requested 600x460.
        awaitLogged("Camera2Session: Using capture format: 640x480@")
        capturer.stop()
        awaitLogged("DeviceName=1 CameraVideoCapturer.CameraEventsHandler.onCameraClosed")
    }

    @Test
    fun aMissingCameraOrOneWithoutFormatsIsReportedAndThrown() {
        // Only a front camera exists, so asking for BACK fails at construction.
        addCamera("9", CameraMetadata.LENS_FACING_FRONT, Size(640, 480))
        val service = AnalyticsEventsService { sent.add(it) }
        assertThrows(HMSException::class.java) {
            HMSVideoCapturer(context, VideoSource(0L), settings.copy(cameraFacing = CameraFacing.BACK), service)
        }
        // The failure was reported before it was thrown.
        assertEquals(listOf("publish.video.failed"), sent.map { it.name })

        val capturer = HMSVideoCapturer(context, VideoSource(0L), settings, service)
        // Removing the camera after construction makes start fail instead, with a report of its
        // own.
        shadowOf(context.getSystemService(CameraManager::class.java)).removeCamera("9")
        val error = assertThrows(HMSException::class.java) { capturer.start() }
        assertTrue(error.description, "Camera occupied" in error.description)
        assertEquals(listOf("publish.video.failed", "publish.video.failed"), sent.map { it.name })
    }

    @Test
    fun startKeepsToTheFrameRateRangeClosestToTheMaxFrameRate() {
        addCamera("5", CameraMetadata.LENS_FACING_FRONT, Size(1280, 720), Size(640, 480))
        val characteristics = context.getSystemService(CameraManager::class.java)!!.getCameraCharacteristics("5")
        // Two ranges to choose from: 15 to 15 and 15 to 30.
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 15), Range(15, 30)))
        // Robolectric's map builder gives no frame durations. Here 640x480 runs at up to 15 fps, and
        // 1280x720 at the camera's top of 30 fps.
        val surfaceTextureFormat = 0x22
        ReflectionHelpers.setField(
            characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP), "mMinFrameDurations",
            arrayOf(StreamConfigurationDuration(surfaceTextureFormat, 640, 480, 66_666_667L)),
        )
        // With maxFrameRate 15, the awaited line expects 640x480 with the 15 to 15 range.
        val capturer = HMSVideoCapturer(context, VideoSource(0L), settings.copy(maxFrameRate = 15), AnalyticsEventsService { sent.add(it) })
        capturer.start()
        awaitLogged("Using capture format: 640x480@[15.0:15.0]")
        capturer.stop()
    }

    @Test
    fun switchCameraTogglesTheFacing() {
        val capturer = frontAndBackCapturer()
        capturer.start()
        // Waits for a running session, which a switch needs.
        awaitLogged("Create session done")
        val outcomes = Outcomes()
        runBlocking { capturer.switchCamera(outcomes) }
        assertEquals(listOf("success"), outcomes.received)
        // The switch wrote BACK into the shared settings.
        assertEquals(CameraFacing.BACK, settings.cameraFacing)
        capturer.stop()
        // The events handler names the camera in use now.
        awaitLogged("DeviceName=0 CameraVideoCapturer.CameraEventsHandler.onCameraClosed")
    }

    @Test
    fun switchCameraAnswersRequestsThatOpenNoOtherCamera() {
        // Other ids than the shared cameras', whose formats org.webrtc caches for the whole run.
        addCamera("3", CameraMetadata.LENS_FACING_FRONT, Size(640, 480))
        // An external camera, neither front nor back facing.
        addCamera("4", CameraMetadata.LENS_FACING_EXTERNAL, Size(640, 480))
        val capturer = HMSVideoCapturer(context, VideoSource(0L), settings, AnalyticsEventsService { sent.add(it) })
        capturer.start()
        awaitLogged("Create session done")
        val outcomes = Outcomes()
        runBlocking {
            // There is no back camera, so the listener gets an HMSException.
            capturer.switchCamera(CameraFacing.BACK, outcomes)
            // Camera 4 has no front or back facing; the expected error is non-terminal.
            capturer.switchCamera("4", null, outcomes)
            // Camera 3 is the one already running, so success is expected without a new session.
            capturer.switchCamera("3", null, outcomes)
        }
        val (noBackCamera, unknownFacing, sameCamera) = outcomes.received
        assertTrue(noBackCamera is HMSException)
        assertFalse((unknownFacing as HMSException).isTerminal)
        assertEquals("success", sameCamera)
        assertEquals(CameraFacing.FRONT, settings.cameraFacing)
        // Only one session in all: none of the three requests opened another camera.
        assertEquals(1, logged().count { "Create new camera2 session" in it })
    }

    @Test
    fun setSettingsChangesTheFormatAndTheFacing() {
        val capturer = frontAndBackCapturer()
        capturer.start()
        awaitLogged("Using capture format: 640x480@")
        // 1300x700 is closest to 1280x720, so the format changes on the same camera.
        runBlocking { capturer.setSettings(settings.copy(resolution = HMSVideoResolution(1300, 700))) }
        awaitLogged("Using capture format: 1280x720@")
        // A lower frame rate and a facing change in one call.
        runBlocking { capturer.setSettings(settings.copy(maxFrameRate = 15, cameraFacing = CameraFacing.BACK)) }
        awaitLogged("Opening camera 0")
        // Started, then the first format change, then the second one and the switch on its new format.
        val formats = logged().filter { "Using capture format" in it }.map { it.substringAfter("format: ").substringBefore("@") }
        assertEquals(listOf("640x480", "1280x720", "640x480", "640x480"), formats)
        val cameras = logged().filter { "Create new camera2 session" in it }.map { it.substringAfter("on camera ") }
        assertEquals(listOf("1", "1", "1", "0"), cameras)
    }

    @Test
    fun aFacingChangeThatFailsLeavesTheFacingOfTheCameraInUse() {
        val capturer = frontAndBackCapturer()
        // No camera runs yet, so the switch fails.
        runBlocking { capturer.setSettings(settings.copy(cameraFacing = CameraFacing.BACK)) }
        // The failed switch left FRONT in place, so start opens camera 1 and the later switch goes
        // to camera 0.
        capturer.start()
        awaitLogged("Create session done")
        val outcomes = Outcomes()
        runBlocking { capturer.switchCamera(outcomes) }
        assertEquals(listOf("success"), outcomes.received)
        val cameras = logged().filter { "Create new camera2 session" in it }.map { it.substringAfter("on camera ") }
        assertEquals(listOf("1", "0"), cameras)
        capturer.stop()
    }

    @Test
    fun changeInputFpsKeepsTheRequestedResolution() {
        val capturer = frontAndBackCapturer()
        // Before start, the input resolution is the requested 600x460 at 24 fps, not a camera
        // format.
        assertEquals(Pair(WebrtcSize(600, 460), 24), capturer.getInputResolution())
        capturer.start()
        awaitLogged("Using capture format: 640x480@")
        capturer.changeInputFps(15)
        // The new rate keeps 600x460 even though the camera runs at 640x480.
        awaitLogged("CameraCapturer: changeCaptureFormat: 600x460@15")
    }
}

/*
 * A runnable walkthrough on Robolectric. Fake cameras are registered, and a capturer is started,
 * switched, reformatted and stopped, with its log lines echoed as they appear. A degradation
 * fixture then drives three remote videos to degraded and back by toggling packet loss. Every wait
 * is a poll with a timeout, so the order between steps comes from awaited log lines or track
 * flags, not from sleeps.
 */
package live.hms.video

import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.capturers.HMSVideoCapturer
import live.hms.video.media.capturers.addBackAndFrontCameras
import live.hms.video.media.settings.HMSVideoResolution
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.managers.DegradationWiring
import live.hms.video.sdk.models.SDKUpdate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.webrtc.VideoSource

/**
 * The library as an app would use it: a camera capture, then subscribe degradation of three remote
 * videos. It asserts nothing and prints what happens. Run it with `mvn -B -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Counts the capturer log lines already echoed, so each print shows only the new ones.
     */
    private var printedLogs = 0

    // Held, so that org.webrtc's own log stays out of the output; the capturer's log is printed.
    private val webrtcLogger = Logger.getLogger("org.webrtc.Logging").apply { useParentHandlers = false }

    /**
     * Reads the capturer's tagged messages back from ShadowLog.
     */
    private fun capturerLog() = ShadowLog.getLogsForTag(HMSVideoCapturer.TAG).map { it.msg }

    private fun printCapturerLog() = capturerLog().drop(printedLogs).forEach {
        println("  capturer: $it")
        printedLogs++
    }

    /**
     * Ends once the newest capturer line contains the text, not an older line, then echoes
     * whatever is new.
     */
    private fun awaitCapturerLog(text: String) =
        await(failure = { "never logged last: $text" }) { text in capturerLog().lastOrNull().orEmpty() }
            .also { printCapturerLog() }

    @Test
    fun run() {
        // Must come first: building a capturer when no camera has the requested facing throws, as
        // the capturer test checks.
        addBackAndFrontCameras()
        // Each event reaches this printer only when the service is flushed.
        val analytics = AnalyticsEventsService { println("analytics event: $it") }
        val settings = HMSVideoTrackSettings(HMSVideoResolution(640, 480), 30, CameraFacing.FRONT)
        val capturer = HMSVideoCapturer(RuntimeEnvironment.getApplication(), VideoSource(0L), settings, analytics)

        println("Camera: start")
        capturer.start()
        // A switch needs a running camera, so the open is awaited first.
        awaitCapturerLog("onCameraOpening")
        println("Camera: switch")
        // switchCamera suspends. The capturer tests rely on the listener having been called by the
        // time runBlocking returns.
        runBlocking {
            capturer.switchCamera(object : HMSActionResultListener {
                override fun onSuccess() = println("switch succeeded, now facing ${settings.cameraFacing}")
                override fun onError(error: HMSException) = println("switch failed: ${error.description}")
            })
        }
        printCapturerLog()
        println("Camera: settings at 1280x720")
        // copy keeps settings' current facing, which the switch has already changed in place.
        runBlocking { capturer.setSettings(settings.copy(resolution = HMSVideoResolution(1280, 720))) }
        printCapturerLog()
        println("Camera: stop")
        capturer.stop()
        // Every camera that opened, the restart for the new format's included, has closed.
        await(failure = { "a camera stayed open" }) {
            // Compares counts, so any number of opens passes once each open has a matching close.
            capturerLog().let { log -> log.count { "onCameraOpening" in it } == log.count { "onCameraClosed" in it } }
        }
        printCapturerLog()

        // The first lambda prints flushed analytics and the second prints each batch of track
        // updates. SDKUpdate is sealed with Track as its only subclass, so the cast holds.
        val wiring = DegradationWiring({ println("analytics event: $it") }) { updates ->
            updates.forEach {
                println("update: ${(it as SDKUpdate.Track).update} ${it.track.trackId} of ${it.peer.hmsRole}")
            }
        }
        // Distinct priorities 1 to 3. In the manager test, the larger number is degraded first and
        // the smaller is restored first.
        val tracks = listOf(wiring.track("host", 1), wiring.track("guest", 2), wiring.track("viewer", 3))
        // Adding sinks makes the tracks active videos that degradation may act on.
        wiring.addSinks(*tracks.toTypedArray())
        println("Degradation: join, packet loss rising")
        // Set before onJoin, so the first stats ticks already show loss climbing past the
        // threshold of 10.
        wiring.lossRising = true
        wiring.manager.onJoin()
        await(failure = { "not all degraded" }) { tracks.all { it.isDegraded } }
        println("Degradation: packet loss flat")
        wiring.lossRising = false
        // Flat totals let the videos be restored; the manager test shows this happens one at a
        // time.
        await(failure = { "not all restored" }) { tracks.none { it.isDegraded } }
        println("Degradation: call ended")
        // onCallEnded suspends. With every video restored, no open period is left for it to report
        // as hidden.
        runBlocking { wiring.generator.onCallEnded() }
        // Closes the manager and stops the stats pump thread.
        wiring.close()
    }
}

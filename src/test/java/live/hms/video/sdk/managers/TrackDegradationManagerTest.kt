/*
 * Runs the manager against the fixture's live stats thread and checks its track updates, flags,
 * layers and analytics. Host has priority 1 and guest 2. The tests toggle loss, pause and resume
 * the run state, and add or remove sinks, then poll for the expected outcome. Timing therefore
 * comes from real one-second grace periods and 200 ms ticks, which is why the pauses sleep for
 * seconds.
 */
package live.hms.video.sdk.managers

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import live.hms.video.await
import live.hms.video.events.AnalyticsEvent
import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.featureflags.FeatureFlags
import live.hms.video.sdk.featureflags.Features
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate.TRACK_DEGRADED
import live.hms.video.sdk.models.enums.HMSTrackUpdate.TRACK_RESTORED
import live.hms.video.sdk.models.role.SubscribeDegradationParams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TrackDegradationManagerTest {
    private val sent = CopyOnWriteArrayList<AnalyticsEvent>()
    /**
     * Each update as its kind and track id, in arrival order.
     */
    private val updates = CopyOnWriteArrayList<Pair<HMSTrackUpdate, String>>()
    private val wiring = DegradationWiring({ sent.add(it) }) { list ->
        list.forEach { updates.add((it as SDKUpdate.Track).update to it.track.trackId) }
    }
    private val manager = wiring.manager
    private val centralTrackStatus = wiring.centralTrackStatus

    private val host = wiring.track("host", 1)
    private val guest = wiring.track("guest", 2)

    /**
     * Stops the fixture's thread so that it does not emit into later tests.
     */
    @After
    fun tearDown() = wiring.close()

    /**
     * Waits for at least as many updates as expected, then compares the first ones in order; later
     * extras are tolerated.
     */
    private fun awaitUpdates(vararg expected: Pair<HMSTrackUpdate, String>) =
        await(failure = { "updates were $updates" }) { updates.size >= expected.size }.also {
            assertEquals(expected.toList(), updates.take(expected.size))
        }

    @Test
    fun videosAreDegradedByRolePriorityAndRestoredOneAtATime() {
        wiring.addSinks(host, guest)
        wiring.lossRising = true
        manager.onJoin()
        // Guest, with the larger priority number, is degraded before host.
        awaitUpdates(TRACK_DEGRADED to "guest-video", TRACK_DEGRADED to "host-video")
        assertTrue(wiring.degradationActive)
        assertEquals(listOf(true, true), listOf(host.isDegraded, guest.isDegraded))
        // Degrading sets the NONE layer.
        assertEquals(HMSSimulcastLayer.NONE, host.expectedLayer)

        manager.setDegradationRunState(DegradationRunState.PAUSED)
        wiring.lossRising = false
        val beforePause = updates.size
        // Running, two calm ticks would restore a video.
        Thread.sleep(3000)
        // While paused, nothing changes, even over several flat ticks.
        assertEquals(beforePause, updates.size)

        manager.setDegradationRunState(DegradationRunState.RUNNING)
        // Once resumed, host, with the smaller priority number, is restored first.
        awaitUpdates(
            TRACK_DEGRADED to "guest-video", TRACK_DEGRADED to "host-video",
            TRACK_RESTORED to "host-video",
        )
        // Guest stays degraded after host is restored: one video at a time.
        assertTrue(guest.isDegraded)
        awaitUpdates(
            TRACK_DEGRADED to "guest-video", TRACK_DEGRADED to "host-video",
            TRACK_RESTORED to "host-video", TRACK_RESTORED to "guest-video",
        )
        // Restoring sets the HIGH layer.
        assertEquals(HMSSimulcastLayer.HIGH, guest.expectedLayer)

        manager.close()
        wiring.lossRising = true
        Thread.sleep(3000)
        // After close, rising loss brings no update; only the four earlier updates remain.
        assertEquals(4, updates.size)
    }

    @Test
    fun onJoinStartsNothingWithoutValidParamsOrWithServerSideDegradation() {
        val noParams = SDKStore()
        // A threshold of 0 is invalid.
        val invalidParams = SDKStore().apply { subscribeDegradationParams = SubscribeDegradationParams(0, 1, 1) }
        // Valid params, but the server-side flag is on.
        val serverSide = SDKStore().apply {
            subscribeDegradationParams = SubscribeDegradationParams(10, 1, 1)
            featureFlags = FeatureFlags(setOf(Features.SERVER_SIDE_SUBSCRIBE_DEGRADATION))
        }
        listOf(noParams, invalidParams, serverSide).forEach {
            // Each store gets its own manager, sharing the fixture's stats, status and generator.
            TrackDegradationManager(it, wiring.stats, centralTrackStatus, {}, wiring.generator, {}).onJoin()
        }
        val logs = ShadowLog.getLogsForTag("TrackDegradationManager").map { it.msg }
        // The test expects this line from all three stores, the server-side one included.
        assertEquals(3, logs.count { it.startsWith("Params were null or invalid") })
        assertFalse(logs.any { "starting track degradation" in it })
    }

    @Test
    fun sinksAddedAndRemovedChangeTheActiveVideos() {
        // Two more peers, with priorities 3 and 4.
        val viewer = wiring.track("viewer", 3)
        val latecomer = wiring.track("latecomer", 4)
        wiring.addSinks(host, guest)
        // Paused before joining, so no tick acts while the setup runs.
        manager.setDegradationRunState(DegradationRunState.PAUSED)
        manager.onJoin()
        // A subscriber on the emitter shows that degradation has started.
        await(failure = { "degradation never started" }) { centralTrackStatus.emitter.subscriptionCount.value > 0 }
        // Nothing is degraded, so a new video is turned on.
        wiring.addSinks(viewer)
        await(failure = { "viewer not turned on" }) { viewer.expectedLayer == HMSSimulcastLayer.HIGH }
        // Active videos are those with sinks: host, guest and viewer.
        assertEquals(setOf(host, guest, viewer), centralTrackStatus.getAllActiveVideoTracks().toSet())

        wiring.lossRising = true
        manager.setDegradationRunState(DegradationRunState.RUNNING)
        // With loss rising, guest and viewer, the larger priority numbers, are degraded.
        await(failure = { "updates were $updates" }) { guest.isDegraded && viewer.isDegraded }
        manager.setDegradationRunState(DegradationRunState.PAUSED)
        wiring.lossRising = false
        // With no tick running, only the sink change can degrade it.
        wiring.addSinks(latecomer)
        await(failure = { "updates were $updates" }) { TRACK_DEGRADED to "latecomer-video" in updates }

        // false removes guest's sink, so guest leaves the active videos.
        runBlocking { centralTrackStatus.sinkAdded(false, guest) }
        assertFalse(guest in centralTrackStatus.getAllActiveVideoTracks())
        manager.setDegradationRunState(DegradationRunState.RUNNING)
        await(failure = { "sent $sent" }) { sent.any { it.properties["track_id"] == "guest-video" } }
        // Guest's restoration is reported exactly once, marked hidden after its sink was removed.
        assertEquals(true, sent.single { it.properties["track_id"] == "guest-video" }.properties["hidden"])
    }
}

package live.hms.video.sdk.managers

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import live.hms.video.await
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.events.AnalyticsEvent
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.featureflags.FeatureFlags
import live.hms.video.sdk.featureflags.Features
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate.TRACK_DEGRADED
import live.hms.video.sdk.models.enums.HMSTrackUpdate.TRACK_RESTORED
import live.hms.video.sdk.models.role.HMSRole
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
    private val updates = CopyOnWriteArrayList<Pair<HMSTrackUpdate, String>>()
    private val store = SDKStore().apply { subscribeDegradationParams = SubscribeDegradationParams(10, 1, 1) }
    private val stats = MutableSharedFlow<StatsBundle>(replay = 1)
    private val generator = SubscribeDegradationAnalyticsGenerator(AnalyticsEventsService { sent.add(it) })

    @Volatile
    private var degradationActive = false
    private val centralTrackStatus = CentralTrackStatus(generator) { degradationActive }
    private val manager = TrackDegradationManager(
        store,
        stats,
        centralTrackStatus,
        { list -> list.forEach { updates.add((it as SDKUpdate.Track).update to it.track.trackId) } },
        generator,
        { degradationActive = it },
    )

    private val host = track("host", 1)
    private val guest = track("guest", 2)

    /** While set, the running total of lost packets grows by 500 a second, far over the threshold. */
    @Volatile
    private var lossRising = false

    @Volatile
    private var pumping = true
    private val pump = thread(isDaemon = true) {
        var loss = 0L
        while (pumping) {
            if (lossRising) loss += 100
            stats.tryEmit(StatsBundle(loss))
            Thread.sleep(200)
        }
    }

    @After
    fun tearDown() {
        manager.close()
        pumping = false
    }

    private fun track(peerId: String, priority: Int) = HMSRemoteVideoTrack("$peerId-video").also {
        store.addPeer(HMSPeer(peerId, peerId, HMSRole(peerId, priority)), listOf(it))
    }

    private fun addSinks(vararg tracks: HMSRemoteVideoTrack) = runBlocking {
        tracks.forEach { centralTrackStatus.sinkAdded(true, it) }
    }

    private fun awaitUpdates(vararg expected: Pair<HMSTrackUpdate, String>) =
        await(failure = { "updates were $updates" }) { updates.size >= expected.size }.also {
            assertEquals(expected.toList(), updates.take(expected.size))
        }

    @Test
    fun videosAreDegradedByRolePriorityAndRestoredOneAtATime() {
        addSinks(host, guest)
        lossRising = true
        manager.onJoin()
        awaitUpdates(TRACK_DEGRADED to "guest-video", TRACK_DEGRADED to "host-video")
        assertTrue(degradationActive)
        assertEquals(listOf(true, true), listOf(host.isDegraded, guest.isDegraded))
        assertEquals(HMSSimulcastLayer.NONE, host.expectedLayer)

        manager.setDegradationRunState(DegradationRunState.PAUSED)
        lossRising = false
        val beforePause = updates.size
        // Running, two calm ticks would restore a video.
        Thread.sleep(3000)
        assertEquals(beforePause, updates.size)

        manager.setDegradationRunState(DegradationRunState.RUNNING)
        awaitUpdates(
            TRACK_DEGRADED to "guest-video", TRACK_DEGRADED to "host-video",
            TRACK_RESTORED to "host-video",
        )
        assertTrue(guest.isDegraded)
        awaitUpdates(
            TRACK_DEGRADED to "guest-video", TRACK_DEGRADED to "host-video",
            TRACK_RESTORED to "host-video", TRACK_RESTORED to "guest-video",
        )
        assertEquals(HMSSimulcastLayer.HIGH, guest.expectedLayer)

        manager.close()
        lossRising = true
        Thread.sleep(3000)
        assertEquals(4, updates.size)
    }

    @Test
    fun onJoinStartsNothingWithoutValidParamsOrWithServerSideDegradation() {
        val noParams = SDKStore()
        val invalidParams = SDKStore().apply { subscribeDegradationParams = SubscribeDegradationParams(0, 1, 1) }
        val serverSide = SDKStore().apply {
            subscribeDegradationParams = SubscribeDegradationParams(10, 1, 1)
            featureFlags = FeatureFlags(setOf(Features.SERVER_SIDE_SUBSCRIBE_DEGRADATION))
        }
        listOf(noParams, invalidParams, serverSide).forEach {
            TrackDegradationManager(it, stats, centralTrackStatus, {}, generator, {}).onJoin()
        }
        val logs = ShadowLog.getLogsForTag("TrackDegradationManager").map { it.msg }
        assertEquals(3, logs.count { it.startsWith("Params were null or invalid") })
        assertFalse(logs.any { "starting track degradation" in it })
    }

    @Test
    fun sinksAddedAndRemovedChangeTheActiveVideos() {
        val viewer = track("viewer", 3)
        val latecomer = track("latecomer", 4)
        addSinks(host, guest)
        manager.setDegradationRunState(DegradationRunState.PAUSED)
        manager.onJoin()
        await(failure = { "degradation never started" }) { centralTrackStatus.emitter.subscriptionCount.value > 0 }
        // Nothing is degraded, so a new video is turned on.
        addSinks(viewer)
        await(failure = { "viewer not turned on" }) { viewer.expectedLayer == HMSSimulcastLayer.HIGH }
        assertEquals(setOf(host, guest, viewer), centralTrackStatus.getAllActiveVideoTracks().toSet())

        lossRising = true
        manager.setDegradationRunState(DegradationRunState.RUNNING)
        await(failure = { "updates were $updates" }) { guest.isDegraded && viewer.isDegraded }
        manager.setDegradationRunState(DegradationRunState.PAUSED)
        lossRising = false
        // With no tick running, only the sink change can degrade it.
        addSinks(latecomer)
        await(failure = { "updates were $updates" }) { TRACK_DEGRADED to "latecomer-video" in updates }

        runBlocking { centralTrackStatus.sinkAdded(false, guest) }
        assertFalse(guest in centralTrackStatus.getAllActiveVideoTracks())
        manager.setDegradationRunState(DegradationRunState.RUNNING)
        await(failure = { "sent $sent" }) { sent.any { it.properties["track_id"] == "guest-video" } }
        assertEquals(true, sent.single { it.properties["track_id"] == "guest-video" }.properties["hidden"])
    }
}

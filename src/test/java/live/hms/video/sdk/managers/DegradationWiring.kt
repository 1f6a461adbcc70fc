/*
 * Test fixture that wires one store, stats flow, track status, analytics generator and manager
 * together. A daemon thread emits a packet loss total five times a second until close. The manager
 * reports degradation on or off through a callback into degradationActive, which the track status
 * reads back. Both share the generator, so their analytics land in one service.
 */
package live.hms.video.sdk.managers

import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.events.AnalyticsEvent
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.models.role.SubscribeDegradationParams

/**
 * The host's part in subscribe degradation: the room's params, a stats feed, the track status and
 * the manager, joined as the SDK joins them. [sender] gets each flushed analytics event.
 */
class DegradationWiring(sender: (AnalyticsEvent) -> Unit, fireUpdates: (List<SDKUpdate>) -> Unit) {
    /**
     * Threshold 10 with one-second grace periods. These are valid, so onJoin starts degradation.
     */
    val store = SDKStore().apply { subscribeDegradationParams = SubscribeDegradationParams(10, 1, 1) }
    /**
     * replay = 1 hands the latest bundle to a collector that starts late.
     */
    val stats = MutableSharedFlow<StatsBundle>(replay = 1)
    val generator = SubscribeDegradationAnalyticsGenerator(AnalyticsEventsService(sender))

    /**
     * Written by the manager's callback and read by the track status, possibly on different
     * threads.
     */
    @Volatile
    var degradationActive = false
    val centralTrackStatus = CentralTrackStatus(generator) { degradationActive }
    val manager = TrackDegradationManager(store, stats, centralTrackStatus, fireUpdates, generator) {
        degradationActive = it
    }

    /** While set, the running total of lost packets grows by 500 a second, far over the threshold. */
    @Volatile
    var lossRising = false

    @Volatile
    private var pumping = true
    private val pump = thread(isDaemon = true) {
        var loss = 0L
        while (pumping) {
            // Adding 100 every 200 ms gives 500 a second. While loss is flat, the same total is
            // emitted again each tick, for example 300, 300, 300.
            if (lossRising) loss += 100
            // tryEmit never suspends, so the loop keeps its 200 ms pace.
            stats.tryEmit(StatsBundle(loss))
            Thread.sleep(200)
        }
    }

    /** A remote video of a new peer whose role has [priority]. */
    fun track(peerId: String, priority: Int) = HMSRemoteVideoTrack("$peerId-video").also {
        store.addPeer(HMSPeer(peerId, peerId, HMSRole(peerId, priority)), listOf(it))
    }

    /**
     * sinkAdded suspends. Passing true adds a sink; the manager test passes false to remove one.
     */
    fun addSinks(vararg tracks: HMSRemoteVideoTrack) = runBlocking {
        tracks.forEach { centralTrackStatus.sinkAdded(true, it) }
    }

    /**
     * Closes the manager, then lets the pump leave its loop at its next check, within 200 ms.
     */
    fun close() {
        manager.close()
        pumping = false
    }
}

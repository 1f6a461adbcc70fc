/*
 * Turns packet-loss readings into a count of remote videos to show, halving the count under
 * sustained loss and raising it by one under sustained recovery. A paced ticker drives
 * checkNetworkState, which compares the newest replayed loss value with the previous one and steps
 * a grace-period state machine. getCurrentVideosWithDegradationEnabled folds those states into a
 * CurrentVideosToDisplay, combines it with track add/remove events, and folds again into a slot
 * budget that decides whether a new track gets the HIGH layer or is marked degraded.
 * currentStreamState and currentPacketLoss carry state between ticks, and close cancels both the
 * collector job and the given scope.
 */
package live.hms.video.connection.degredation

import java.io.Closeable

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.runningFold

import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.DegradationRunState
import live.hms.video.sdk.managers.TrackDegradationManager
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.exceptionSurfacer

/**
 * threshold is the allowed rise in packet loss between two evaluated ticks, and the two tick
 * counts set how many consecutive ticks of loss or recovery must pass before a change is applied.
 */
class TrackDegradation(
    private val videoTrackDegrader: IVideoTrackDegrader,
    private val packetStatistics: SharedFlow<StatsBundle>,
    private val threshold: Long = 10,
    private val initialDelay: Long = 1000,
    private val givenScope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    private val initialDegradationTick: Int = 3,
    private val initialRestorationTick: Int = 3,
    private val trackEmitterFlow: Flow<CentralTrackStatus.TrackInfo?>,
    private val indicateSubscribeDegradationActive: (Boolean) -> Unit,
    private val fireUpdates: (List<SDKUpdate>) -> Unit,
    private val store: SDKStore
) : Closeable {
    private val TAG = "TrackDegradation"
    /**
     * Last loss reading seen by checkNetworkState. With threshold 10, a previous reading of 40 and
     * a new one of 55, the rise is 15 > 10, so that tick counts toward degrading.
     */
    private var currentPacketLoss: Long = 0

    /**
     * Collects the shared stats flow and discards every value. It runs in its own Default scope,
     * not givenScope, so close has to cancel it separately.
     */
    private val statsJob = CoroutineScope(Dispatchers.Default).launch(exceptionSurfacer(TAG)) {
        packetStatistics.collect()
    }

    /**
     * The two grace states carry a countdown. The fold only acts once the countdown reaches zero
     * or below, so a single noisy tick changes nothing.
     */
    sealed class DegradationState {
        data class ConsideringDegrade(val gracePeriodInTicks: Int): DegradationState() {
            fun hasGraceEnded() = gracePeriodInTicks <= 0
        }
        data class Restoring(val gracePeriodInTicks: Int): DegradationState() {
            fun hasGraceEnded() = gracePeriodInTicks <= 0
        }
        object STANDBY: DegradationState()

        object INVALID: DegradationState()

    }

    /**
     * Written only by checkNetworkState and kept across ticks, so each evaluation continues the
     * previous countdown.
     */
    private var currentStreamState: DegradationState = DegradationState.STANDBY
    /**
     * Emits forever with no pause of its own. Pacing comes from the downstream delay, and because
     * a cold flow emits sequentially, each emit suspends until that tick has been processed.
     */
    private fun ticker(): Flow<Unit> {
        return flow {
            while(true) {
                emit(Unit)
            }
        }
    }

    /**
     * Every tick first waits delayMs, then is dropped unless the run state is RUNNING. Paused
     * ticks therefore never reach checkNetworkState and leave currentPacketLoss and the countdown
     * untouched.
     */
    fun getDegradationStatesForFlow(
        delayMs: Long,
        degradationRunState: () -> DegradationRunState
    ): Flow<DegradationState> {
        // Ticks pass through only while the run state is RUNNING
        val timer = ticker()
            .onEach {  delay(delayMs) }
            .filter { degradationRunState() == DegradationRunState.RUNNING }


        return checkNetworkState(timer)
            .onEach {
                HMSLogger.d(TAG, "$it")
            }
    }

    /**
     * The starting value is also the first item emitted by the runningFold, before any tick
     * arrives.
     */
    private suspend fun getInitialVideosToDisplay(): CurrentVideosToDisplay {
        // Start out showing every available video
        val totalVideos = videoTrackDegrader.getTotalVideos()
        return CurrentVideosToDisplay(numVideosToDisplay = totalVideos, maxVideosToDisplay = totalVideos)
    }

    /**
     * Adds one slot, capped at the max. With max 6, a count of 5 becomes 6, and a count of 6 stays
     * 6.
     */
    private fun restore(state: CurrentVideosToDisplay): CurrentVideosToDisplay {
        return state.copy(numVideosToDisplay = min(state.maxVideosToDisplay, state.numVideosToDisplay + 1))
    }

    /**
     * Integer halving: 5 becomes 2 and 1 becomes 0, so repeated degrading can hide every video.
     */
    private fun degrade(state: CurrentVideosToDisplay): CurrentVideosToDisplay {
        return state.copy(numVideosToDisplay = state.numVideosToDisplay / 2)
    }

    /**
     * Waits initialDelay inside givenScope's context, then launches the pipeline in givenScope and
     * returns its Job. The caller is suspended for the whole initial delay.
     */
    suspend fun getCurrentVideosWithDegradationEnabled(
        delayMs: Long,
        degradationRunState: () -> DegradationRunState = { DegradationRunState.RUNNING }
    ): Job {
        return withContext(givenScope.coroutineContext) {

            delay(initialDelay)
            getDegradationStatesForFlow(delayMs, degradationRunState)
                .runningFold(getInitialVideosToDisplay()) { state, degradationState ->
                    val totalVideos = videoTrackDegrader.getTotalVideos()
                    // The max is refreshed from the degrader on every tick
                    var state = state.copy(maxVideosToDisplay = totalVideos)

                    // A null result means the grace period is still running, and the current count
                    // is kept.
                    val newState = when (degradationState) {
                        is DegradationState.ConsideringDegrade -> {
                            if (degradationState.hasGraceEnded()) {
                                degrade(state)
                            } else {
                                null
                            }
                        }
                        is DegradationState.Restoring -> {
                            if (degradationState.hasGraceEnded()) {
                                restore(state)
                            } else {
                                null
                            }
                        }

                        is DegradationState.INVALID -> {
                            println("Was invalid")
                            null
                        }

                        // STANDBY is left only on a loss tick, so while it holds, every tick
                        // resets to showing all videos.
                        DegradationState.STANDBY -> state.copy(
                            maxVideosToDisplay = totalVideos,
                            numVideosToDisplay = totalVideos
                        )
                    }

                    if (newState != null) {
                        state = newState
                    }

                    // This should be unconditional
                    HMSLogger.d(TAG, "Sending $state, with maxVideos: $totalVideos")
                    // The max is applied again so the emitted value always reflects the latest
                    // total, even when newState came from an unchanged branch.
                    state.copy(maxVideosToDisplay = totalVideos)
                }
                .combine(trackEmitterFlow) { videosToDisplay, latestTrackInfo ->
                    TrackDegradationManager.TotalDegradationInfo(videosToDisplay, latestTrackInfo)
                }
                .runningFold(TrackDegradationManager.CurrentDegradedInfo(slotDelta = 100)) { acc: TrackDegradationManager.CurrentDegradedInfo, info: TrackDegradationManager.TotalDegradationInfo ->
                    val videosToDisplay = info.videosToDisplay
                    // combine re-emits the latest track info whenever the video count changes.
                    // Comparing its id with lastProcessedTrackId separates a real track event from
                    // a plain tick.
                    val latestTrackInfo = info.latestTrackInfo
                    var newSlotDelta = acc.slotDelta
                    HMSLogger.d(TAG, "Current Slots ${newSlotDelta}, is trackDegraded: ${latestTrackInfo?.track?.isDegraded}")
                    if (latestTrackInfo != null && (acc.lastProcessedTrackId == null || acc.lastProcessedTrackId != latestTrackInfo.id)) {
                        // New track is either added or removed, so increment or decrement
                        if (latestTrackInfo.added) {
                            HMSLogger.d(TAG, "Track was added")
                            // && binds tighter than ||, so the track is enabled when a slot is
                            // free and it is not degraded, or whenever nothing is degraded at all.
                            if (acc.slotDelta > 0 && !latestTrackInfo.track.isDegraded || noTracksDegraded(videosToDisplay)) {
                                newSlotDelta --
                                // We can turn on the video
                                latestTrackInfo.track.setExpectedLayer(HMSSimulcastLayer.HIGH)
                            } else {
                                HMSLogger.d(TAG, "CTS not turning on the video")
                                // We cannot turn on this video, so we have to set the max layer so its never on
                                fireDegradeUpdateForTrack(latestTrackInfo.track, store)
                            }
                        } else {
                            // A removed track frees a slot only if it was actually showing,
                            // meaning it was neither degraded nor muted.
                            if (!latestTrackInfo.track.isDegraded && !latestTrackInfo.track.isMute) {
                                newSlotDelta ++
                                HMSLogger.d(TAG, "Track was removed")
                            } else {
                                HMSLogger.d(TAG, "Track was not removed because it was already degraded etc.")
                            }
                            // Track was removed, we just flag the count that a space has been left for another track
                        }
                    } else {
                        HMSLogger.d(TAG, "Only applying degradation ${videosToDisplay.numVideosToDisplay} < ${videosToDisplay.maxVideosToDisplay}")
                        // This branch runs for ticks and for repeated track info. It pushes the
                        // count to the degrader and then resets the budget.
                        videoTrackDegrader.setVideoCount(videosToDisplay.numVideosToDisplay)
                        // 1000 works as an effectively unlimited budget while every video is
                        // shown. A budget of 0 makes new tracks degrade until the count recovers.
                        if (noTracksDegraded(videosToDisplay)) {
                            newSlotDelta = 1000
                        } else {
                            newSlotDelta = 0
                        }

                    }
                    HMSLogger.d(TAG, "Complete")
                    // Storing the processed id sends the next emission carrying the same track
                    // info to the tick branch instead of counting it again.
                    TrackDegradationManager.CurrentDegradedInfo(info, latestTrackInfo?.id, newSlotDelta)
                }
                .onStart {
                    HMSLogger.d(TAG, "Started, setting degradation active")
                    // Runs once, when collection starts, before the first state is folded.
                    indicateSubscribeDegradationActive(true)
                }
                .launchIn(givenScope)
        }
    }

    /**
     * Cancelling givenScope also stops the launched pipeline, and it is unusable afterwards.
     */
    override fun close() {
        statsJob.cancel()
        givenScope.cancel()
    }

    /**
     * True when the count is at its max, i.e., no video is being held back.
     */
    fun noTracksDegraded(videosToDisplay: CurrentVideosToDisplay) = videosToDisplay.numVideosToDisplay == videosToDisplay.maxVideosToDisplay

    /**
     * Runs asynchronously on HMSCoroutineScope, so the caller returns before the layer changes.
     * The update is fired only when the store finds a peer for the track.
     */
    fun fireDegradeUpdateForTrack(track: HMSRemoteVideoTrack, store: SDKStore) {
        HMSCoroutineScope.launch {
            track.setDegraded(true)
            track.setExpectedLayer(HMSSimulcastLayer.NONE)
            store.getPeerByTrackId(track.trackId)?.let {
                fireUpdates.invoke(
                    listOf(
                        SDKUpdate.Track(
                            HMSTrackUpdate.TRACK_DEGRADED,
                            track,
                            it
                        )
                    )
                )
            }
        }
    }

    /**
     * With initialDegradationTick 3, loss ticks move STANDBY to ConsideringDegrade(3), then 2, 1
     * and 0, so the first halving comes on the fourth tick. After that the countdown restarts at
     * 2, which gives one halving every three ticks. Restoring mirrors this on quiet ticks,
     * restarting at initialRestorationTick.
     */
    private fun checkNetworkState(flow: Flow<Unit>): Flow<DegradationState> {
        return flow {
            flow.collect {
                // An empty replay cache reads as 0. A drop in the loss value gives a negative rise
                // and counts as a quiet tick.
                val lastPackets = packetStatistics.replayCache.lastOrNull()?.packetLoss ?: 0L
                val prevState = currentStreamState
                // Compare the change in packet loss with the threshold
                val shouldDegrade = lastPackets - currentPacketLoss > threshold
                HMSLogger.d(TAG, "Degrade?: ${shouldDegrade} Loss: ${lastPackets - currentPacketLoss} New loss: $lastPackets - Current Loss: $currentPacketLoss > threshold: $threshold")
                if (shouldDegrade) {
                    currentStreamState = when (prevState) {
                        is DegradationState.ConsideringDegrade -> {
                            if (prevState.hasGraceEnded()) {
                                DegradationState.ConsideringDegrade(gracePeriodInTicks = initialDegradationTick - 1)
                            } else {
                                prevState.copy(gracePeriodInTicks = prevState.gracePeriodInTicks - 1)
                            }
                        }
                        is DegradationState.Restoring -> DegradationState.ConsideringDegrade(gracePeriodInTicks = initialDegradationTick)
                        DegradationState.STANDBY ->
                            DegradationState.ConsideringDegrade(gracePeriodInTicks = initialDegradationTick)
                        DegradationState.INVALID -> {
                            DegradationState.INVALID
                        }
                    }
                } else {
                    currentStreamState = when (prevState) {
                        is DegradationState.ConsideringDegrade -> DegradationState.Restoring(
                            gracePeriodInTicks = initialRestorationTick
                        )
                        is DegradationState.Restoring -> {
                            if (prevState.hasGraceEnded()) {
                                DegradationState.Restoring(gracePeriodInTicks = initialRestorationTick)
                            } else {
                                prevState.copy(gracePeriodInTicks = prevState.gracePeriodInTicks - 1)
                            }
                        }
                        else -> prevState
                    }
                }
                // Updated after the comparison, so each tick measures only the rise since the
                // previous evaluated tick.
                currentPacketLoss = lastPackets
                emit(currentStreamState)
            }
        }
    }
}

/*
 * Starts and stops client-side subscribe degradation for the room. On join, it reads the role's
 * degradation params from the store and first tears down any earlier run. If the params are valid
 * and server-side degradation is off, it builds a TrackDegradation on a new Default-dispatcher
 * scope, fed by the stats flow and the track-status emitter. The run state set from outside is
 * handed over as a function reference, so later changes are seen without rebuilding anything.
 */
package live.hms.video.sdk.managers

import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import live.hms.video.connection.degredation.CurrentVideosToDisplay
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.connection.degredation.SubscribeVideoTrackDegrader
import live.hms.video.connection.degredation.TrackDegradation
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.featureflags.Features
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.role.SubscribeDegradationParams
import live.hms.video.utils.exceptionSurfacer
import live.hms.video.utils.HMSLogger

class TrackDegradationManager(
    private val store: SDKStore,
    private val flow: SharedFlow<StatsBundle>,
    private val centralTrackStatus: CentralTrackStatus,
    private val fireUpdates: (List<SDKUpdate>) -> Unit,
    private val subscribeDegradationAnalyticsGenerator: SubscribeDegradationAnalyticsGenerator,
    private val indicateSubscribeDegradationActive: (Boolean) -> Unit,
): Closeable {

    data class TotalDegradationInfo(
        val videosToDisplay: CurrentVideosToDisplay,
        val latestTrackInfo: CentralTrackStatus.TrackInfo?
    )

    data class CurrentDegradedInfo(
        val pastDegradationInfo: TotalDegradationInfo? = null,
        val lastProcessedTrackId: Long? = null,
        val slotDelta: Int
    )

    private val TAG: String = TrackDegradationManager::class.java.simpleName

    /**
     * Assigned inside the launched coroutine, so it can still be null briefly after a run has been
     * started.
     */
    private var trackDegradation: TrackDegradation? = null
    private var scope: CoroutineScope? = null
    /**
     * Defaults to RUNNING and is not reset when a new run starts, so a state set earlier carries
     * over to the next run.
     */
    private var degradationRunState: DegradationRunState = DegradationRunState.RUNNING

    private fun executeTrackDegradationParameters(degradationParams: SubscribeDegradationParams?) {
        // Stopping any previous run first means a repeated onJoin never leaves an older degrader
        // or scope alive, and invalid params leave nothing running.
        close()
        if (!allowClientSideSubscribeDegradation(degradationParams)) {
            HMSLogger.d(TAG, "Params were null or invalid: $degradationParams")
            return
        }

        // null or invalid already checked
        degradationParams!!

        HMSLogger.d(TAG, "Received degradation params, starting track degradation $degradationParams")

        // Each run gets its own scope, so cancelling it in close ends only this run's coroutines.
        val newScope = CoroutineScope(Dispatchers.Default)

        newScope.launch(exceptionSurfacer(TAG)) {
            trackDegradation = TrackDegradation(
                SubscribeVideoTrackDegrader(
                    store, fireUpdates, centralTrackStatus, subscribeDegradationAnalyticsGenerator
                ),
                flow,
                degradationParams.packetLossThreshold,
                5000,
                newScope,
                degradationParams.degradeGracePeriodSeconds.toInt(),
                degradationParams.recoverGracePeriodSeconds.toInt(),
                // emit null first, then every track status change
                merge(flowOf(null), centralTrackStatus.emitter),
                indicateSubscribeDegradationActive,
                fireUpdates,
                store
            ).apply {
                // The getter is passed by reference, so the value read is whatever
                // setDegradationRunState last stored, not a copy taken now.
                getCurrentVideosWithDegradationEnabled(
                    1000,
                    ::getDegradationRunningState
                )
            }
        }

        scope = newScope
    }

    private fun allowClientSideSubscribeDegradation(
        degradationParams: SubscribeDegradationParams?
    ): Boolean {
        // Valid params with the server-side flag enabled give false. Null featureFlags count as
        // disabled, so client-side degradation is then allowed.
        return degradationParams != null && degradationParams.isValid() &&
                // If server-side degradation is enabled, client-side degradation should not be.
                !(store.featureFlags?.isFeatureEnabled(Features.SERVER_SIDE_SUBSCRIBE_DEGRADATION)
                    ?: false)
    }

    fun onJoin() {
        executeTrackDegradationParameters(store.subscribeDegradationParams)
    }


    fun setDegradationRunState(state: DegradationRunState) {
        degradationRunState = state
    }
    private fun getDegradationRunningState(): DegradationRunState {
        return degradationRunState
    }

    /**
     * Also used internally as the reset step before every restart.
     */
    override fun close() {
        trackDegradation?.close()
        scope?.cancel()
    }
}

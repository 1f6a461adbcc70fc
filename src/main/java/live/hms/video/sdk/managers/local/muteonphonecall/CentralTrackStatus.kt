/*
 * Tracks which remote video tracks currently have a sink, keyed by track id. Each sinkAdded call
 * updates the map, samples the degradation check, emits a numbered TrackInfo on emitter, then
 * calls the TrackStatus callback.
 */
package live.hms.video.sdk.managers.local.muteonphonecall

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.MutableSharedFlow

import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.utils.HMSLogger

class CentralTrackStatus(
    private val trackStatusChanged: TrackStatus,
    private val degradationActive: () -> Boolean,
) : Closeable {
    private val videoTrackMap = ConcurrentHashMap<String, HMSRemoteVideoTrack>()

    data class TrackInfo(
        val track: HMSRemoteVideoTrack,
        val added: Boolean,
        val id: Long,
    )

    /**
     * Starts at 0 and increases by one per sinkAdded call to number each TrackInfo.
     */
    private var trackInfoNumber = 0L

    // Returns whether degradation was active at the time the sink changed.
    suspend fun sinkAdded(added: Boolean, track: HMSRemoteVideoTrack): Boolean {
        if (added) videoTrackMap[track.trackId] = track else videoTrackMap.remove(track.trackId)
        HMSLogger.d(TAG, "Emitting sink state")
        // Sampled before emit, which by default suspends until every current subscriber receives
        // the value.
        val isDegradationActive = degradationActive()
        emitter.emit(TrackInfo(track, added, trackInfoNumber++))

        trackStatusChanged.trackStatusChanged(
            track.trackId,
            added
        )
        HMSLogger.d(TAG, "Emitting status changed")
        return isDegradationActive
    }

    val emitter = MutableSharedFlow<TrackInfo>()

    override fun close() {
        videoTrackMap.clear()
    }


    /**
     * Returns a live view of the map's values, not a snapshot.
     */
    fun getAllActiveVideoTracks() = videoTrackMap.values

    private val TAG = "CentralTrackStatus"
}

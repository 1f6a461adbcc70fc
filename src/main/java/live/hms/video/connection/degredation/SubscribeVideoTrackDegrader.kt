/*
 * Applies a limit on how many subscribed videos are shown. Active video tracks are sorted by
 * priority. The first allowedCount tracks are set not degraded and the rest are set degraded, and
 * each decision is passed to the analytics generator. All updates are then fired in one batch
 * before an asynchronous analytics flush.
 */
package live.hms.video.connection.degredation

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.utils.HMSLogger

class SubscribeVideoTrackDegrader(
    private val sdkStore: SDKStore,
    private val fireUpdates: (List<SDKUpdate>) -> Unit,
    private val centralTrackStatus: CentralTrackStatus,
    private val subscribeDegradationAnalyticsGenerator: SubscribeDegradationAnalyticsGenerator,
    private val videoTrackPrioritization: VideoTrackPrioritization = VideoTrackPrioritization(
        centralTrackStatus::getAllActiveVideoTracks
    )
) : TrackDegrader(sdkStore), IVideoTrackDegrader {
    private val TAG = "ActiveVideoCounter"

    override suspend fun setVideoCount(allowedCount: Int) {
        HMSLogger.d(
            TAG,
            "The allowed videos is $allowedCount"
        )

        val prioritizedVideoTracks = videoTrackPrioritization.sortAddedVideoTracksByPriority(
            sdkStore
        )
        HMSLogger.d(TAG, "Tracks sorted by priority")

        // With allowedCount 2 and five tracks, indices 0 and 1 are restored and indices 2 to 4 are
        // degraded. An allowedCount of 0 or less degrades every track. Null updates are dropped by
        // mapNotNull.
        val results = prioritizedVideoTracks.withIndex().mapNotNull { indexedTrack ->
            if (indexedTrack.index < allowedCount) {
                val update = changeTrackAndGetUpdate(false, indexedTrack.value)
                HMSLogger.d(indexedTrack.value.TAG, "Setting not degraded")
                subscribeDegradationAnalyticsGenerator.event(
                    System.currentTimeMillis(),
                    false,
                    indexedTrack.value.trackId
                )
                update
            } else {
                val update = changeTrackAndGetUpdate(true, indexedTrack.value)
                HMSLogger.d(indexedTrack.value.TAG, "Setting degraded")
                subscribeDegradationAnalyticsGenerator.event(
                    System.currentTimeMillis(),
                    true,
                    indexedTrack.value.trackId
                )
                update
            }.also {
                HMSLogger.d(TAG, "Degradation/Restoration applied.")
            }
        }
        // The whole batch is fired at once, after every track has been processed.
        fireUpdates(results)
        subscribeDegradationAnalyticsGenerator.flush()
    }

    override suspend fun getTotalVideos(): Int {
        HMSLogger.d(TAG, "Getting total videos")
        // The map step only logs each track, so the count is the number of active video tracks.
        val totalVideos = centralTrackStatus.getAllActiveVideoTracks().map {
            HMSLogger.d(TAG, "Including track $it")
        }.count()
        HMSLogger.d(TAG, "Videos found: $totalVideos")
        return totalVideos
    }
}

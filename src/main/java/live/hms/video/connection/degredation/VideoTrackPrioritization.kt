/*
 * Orders the videos from the supplied getter by their peers' role priority, looked up in the store
 * on each call.
 */
package live.hms.video.connection.degredation

import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore

/**
 * getTracks is called afresh on every sort. For example, host 1, an unknown peer's track and guest
 * 2 sort to host, guest, unknown.
 */
class VideoTrackPrioritization(private val getTracks: () -> Collection<HMSRemoteVideoTrack>) {
    /**
     * Smaller role priority first, tracks of unknown peers last; ties keep the given order.
     */
    fun sortAddedVideoTracksByPriority(sdkStore: SDKStore): List<HMSRemoteVideoTrack> =
        getTracks().sortedWith(compareBy(nullsLast()) { sdkStore.getPeerByTrackId(it.trackId)?.hmsRole?.priority })
}

/*
 * Room state shared across threads. Flags and degradation params are volatile, and the
 * track-to-peer index is a ConcurrentHashMap that is read whenever a track update needs its peer.
 */
package live.hms.video.sdk

import java.util.concurrent.ConcurrentHashMap
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.featureflags.FeatureFlags
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.role.SubscribeDegradationParams

/**
 * What is known of the room; whoever joins it fills the store.
 */
class SDKStore {
    @Volatile
    var featureFlags: FeatureFlags? = null

    @Volatile
    var subscribeDegradationParams: SubscribeDegradationParams? = null

    private val peersByTrackId = ConcurrentHashMap<String, HMSPeer>()

    fun addPeer(peer: HMSPeer, videoTracks: Collection<HMSRemoteVideoTrack>) {
        // Each track id maps to this peer, overwriting any earlier peer for that id. An empty
        // collection changes nothing.
        videoTracks.forEach { peersByTrackId[it.trackId] = peer }
    }

    fun getPeerByTrackId(trackId: String): HMSPeer? = peersByTrackId[trackId]
}

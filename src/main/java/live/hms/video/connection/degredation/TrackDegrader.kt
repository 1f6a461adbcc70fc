/*
 * Base for degraders: it applies a degrade or restore decision to a remote video and turns a real
 * change into an SDK track update that names the track's peer.
 */
package live.hms.video.connection.degredation

import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate

abstract class TrackDegrader(private val sdkStore: SDKStore) {
    /**
     * Returns an update only when the track's state changed and its peer is known, so that a
     * repeated pass fires nothing.
     */
    protected fun changeTrackAndGetUpdate(degrade: Boolean, track: HMSRemoteVideoTrack): SDKUpdate? {
        // Compared before any write, so the result reflects the state the track had on entry.
        val changed = track.isDegraded != degrade
        track.setDegraded(degrade)
        // Flag and layer are written even when nothing changed. For example, a second degrade call
        // sets NONE again and logs it, yet returns null.
        track.setExpectedLayer(if (degrade) HMSSimulcastLayer.NONE else HMSSimulcastLayer.HIGH)
        if (!changed) return null
        // When the peer is unknown, the track's state still changes but no update is raised.
        val peer = sdkStore.getPeerByTrackId(track.trackId) ?: return null
        val update = if (degrade) HMSTrackUpdate.TRACK_DEGRADED else HMSTrackUpdate.TRACK_RESTORED
        return SDKUpdate.Track(update, track, peer)
    }
}

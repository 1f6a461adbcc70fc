/*
 * Updates raised to the app. Track, the only kind, joins a track change with the track and its
 * peer.
 */
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.models.enums.HMSTrackUpdate

sealed class SDKUpdate {
    data class Track(val update: HMSTrackUpdate, val track: HMSRemoteVideoTrack, val peer: HMSPeer) : SDKUpdate()
}

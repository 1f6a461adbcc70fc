/*
 * Callback receiving a track id and whether its sink was added or removed.
 */
package live.hms.video.sdk.managers.local.muteonphonecall

interface TrackStatus {
    suspend fun  trackStatusChanged(trackId: String, added: Boolean)
}

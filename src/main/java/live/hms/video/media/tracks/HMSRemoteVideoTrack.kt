/*
 * Keeps a remote video's degradation flag and expected layer in volatile fields, so a write from
 * the degradation thread is seen by any reader without locking. Setting the layer also logs it.
 */
package live.hms.video.media.tracks

import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.utils.HMSLogger

class HMSRemoteVideoTrack(val trackId: String, val isMute: Boolean = false) {
    val TAG = "HMSRemoteVideoTrack"

    @Volatile
    private var degraded = false

    @Volatile
    private var layer: HMSSimulcastLayer? = null

    val isDegraded: Boolean
        get() = degraded

    /**
     * The layer this track is to receive, as last asked for; null until one is asked for.
     */
    val expectedLayer: HMSSimulcastLayer?
        get() = layer

    /**
     * Touches only the flag; TrackDegrader writes the layer right after it.
     */
    fun setDegraded(isDegraded: Boolean) {
        degraded = isDegraded
    }

    fun setExpectedLayer(layer: HMSSimulcastLayer) {
        this.layer = layer
        HMSLogger.d(TAG, "Track $trackId expects layer $layer")
    }
}

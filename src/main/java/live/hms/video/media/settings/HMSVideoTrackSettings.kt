/*
 * Capture settings. Only cameraFacing is a var, so a camera switch updates it in place.
 */
package live.hms.video.media.settings

data class HMSVideoTrackSettings(
    val resolution: HMSVideoResolution,
    val maxFrameRate: Int,
    var cameraFacing: CameraFacing,
) {
    enum class CameraFacing { FRONT, BACK }
}

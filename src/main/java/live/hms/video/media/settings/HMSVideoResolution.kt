/*
 * A capture width and height; the capturer tests expect the closest camera format to be used.
 */
package live.hms.video.media.settings

data class HMSVideoResolution(val width: Int, val height: Int)

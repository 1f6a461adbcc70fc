/*
 * Layers a remote video is expected to receive: NONE while degraded, HIGH once restored.
 */
package live.hms.video.media.settings

enum class HMSSimulcastLayer { HIGH, NONE }

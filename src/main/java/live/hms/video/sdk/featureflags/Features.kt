/*
 * Features that a room's flags can enable.
 */
package live.hms.video.sdk.featureflags

enum class Features { SERVER_SIDE_SUBSCRIBE_DEGRADATION }

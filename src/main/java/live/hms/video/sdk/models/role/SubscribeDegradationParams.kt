/*
 * Limits for subscribe degradation. They are valid only with a positive loss threshold and
 * non-negative grace periods, so (0, 1, 1) fails.
 */
package live.hms.video.sdk.models.role

data class SubscribeDegradationParams(
    val packetLossThreshold: Long,
    val degradeGracePeriodSeconds: Long,
    val recoverGracePeriodSeconds: Long,
) {
    fun isValid() = packetLossThreshold > 0 && degradeGracePeriodSeconds >= 0 && recoverGracePeriodSeconds >= 0
}

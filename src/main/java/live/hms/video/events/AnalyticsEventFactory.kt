/*
 * Builds analytics events, each with a fixed name and its arguments stored under fixed snake_case
 * keys.
 */
package live.hms.video.events

import live.hms.video.error.HMSException

object AnalyticsEventFactory {
    fun videoPublishFail(error: HMSException) = AnalyticsEvent(
        "publish.video.failed",
        mapOf(
            "action" to error.action.name,
            "description" to error.description,
            "is_terminal" to error.isTerminal,
        ),
    )

    /**
     * durationMs and hidden are sent exactly as given; the duration is never computed from
     * eventTime and startTime.
     */
    fun subscribeDegradationRestoration(
        eventTime: Long,
        trackId: String,
        startTime: Long,
        durationMs: Long,
        hidden: Boolean,
    ) = AnalyticsEvent(
        "subscriber.degradation.restoration",
        mapOf(
            "event_time" to eventTime,
            "track_id" to trackId,
            "start_time" to startTime,
            "duration_ms" to durationMs,
            "hidden" to hidden,
        ),
    )
}

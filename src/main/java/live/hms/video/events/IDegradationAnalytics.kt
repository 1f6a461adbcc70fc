/*
 * Receives restoration reports for degraded tracks, plus a flush of what was reported.
 */
package live.hms.video.events

interface IDegradationAnalytics {
    fun restoration(eventTime: Long, trackId: String, startTime: Long, durationMs: Long, hidden: Boolean)

    fun flush()
}

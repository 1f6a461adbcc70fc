/*
 * Buffers events in a lock-guarded list. Restoration reports become queued events, and flush
 * delivers the buffer in order, then empties it.
 */
package live.hms.video.events

/**
 * Queues analytics events and hands them, in order, to [sender] on flush. The connection to the
 * analytics server is outside this library: whoever creates the service passes the sender.
 */
class AnalyticsEventsService(private val sender: (AnalyticsEvent) -> Unit) : IDegradationAnalytics {
    private val queued = mutableListOf<AnalyticsEvent>()

    /**
     * Returns the service so that flush can be chained, as HmsCamera does.
     */
    fun queue(event: AnalyticsEvent): AnalyticsEventsService {
        synchronized(queued) { queued.add(event) }
        return this
    }

    override fun flush() {
        // Delivery and clearing share one lock, so an event queued from another thread in the
        // meantime waits and is never cleared unsent.
        synchronized(queued) {
            queued.forEach(sender)
            queued.clear()
        }
    }

    override fun restoration(eventTime: Long, trackId: String, startTime: Long, durationMs: Long, hidden: Boolean) {
        queue(AnalyticsEventFactory.subscribeDegradationRestoration(eventTime, trackId, startTime, durationMs, hidden))
    }
}

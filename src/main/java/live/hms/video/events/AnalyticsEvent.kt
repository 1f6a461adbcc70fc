/*
 * A named analytics event whose property values may be null.
 */
package live.hms.video.events

data class AnalyticsEvent(val name: String, val properties: Map<String, Any?>)

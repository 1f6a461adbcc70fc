/*
 * Records when a track's degradation began and how many degraded reports it has had.
 */
package live.hms.video.connection.degredation

data class DegradationEvent(val eventStartTime: Long, val count: Long)

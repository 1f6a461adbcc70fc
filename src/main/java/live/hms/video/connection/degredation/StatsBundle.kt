package live.hms.video.connection.degredation

/**
 * packetLoss is the running total of packets lost on the subscribed streams.
 */
data class StatsBundle(val packetLoss: Long)

/*
 * Keeps the subscribed tracks that are currently degraded, keyed by track id in a concurrent map,
 * and turns each stretch of degradation into one restoration report. event() opens an entry on the
 * first degraded report, increments its count on each later degraded report, and closes it on a
 * non-degraded report. Removal of a track and the end of the call also close entries, but with
 * hidden set to true. Reports are sent out by flush(), which launches asynchronously, or by the
 * end of the call, which suspends until the flush is done.
 */
package live.hms.video.connection.degredation

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.hms.video.events.IDegradationAnalytics
import live.hms.video.sdk.managers.local.muteonphonecall.TrackStatus
import live.hms.video.utils.HMSCoroutineScope

class SubscribeDegradationAnalyticsGenerator(private val report: IDegradationAnalytics) :
    TrackStatus {
    private val TAG = "AnEvent"
    private val degradedTracks = ConcurrentHashMap<String, DegradationEvent>()

    fun flush() {
        HMSCoroutineScope.launch {
            Log.d(TAG, "Flush")
            report.flush()
        }
    }

    private suspend fun flushBlocking() = withContext(Dispatchers.Default) {
        Log.d(TAG, "Flush blocking")
        report.flush()
        Log.d(TAG, "Flush blocking complete")
    }

    /**
     * Reports nothing when the track has no entry, because remove returns null. The count goes out
     * as seconds converted to milliseconds, so a count of 3 gives 3000.
     */
    private fun removeAndReportIfRequired(eventTime: Long, trackId: String, hidden: Boolean) {
        degradedTracks.remove(trackId)?.also {
            report.restoration(
                eventTime,
                trackId,
                it.eventStartTime,
                TimeUnit.SECONDS.toMillis(it.count),
                hidden
            )
        }
    }

    /**
     * For a track with no entry, a non-degraded report is ignored and a degraded one starts a new
     * entry with count 1.
     */
    fun event(eventTime: Long, isDegraded: Boolean, trackId: String) {
        Log.d(
            TAG,
            "Size: ${degradedTracks.size}, KnownTrack: ${
                degradedTracks.containsKey(trackId)
            }, isDegraded: $isDegraded"
        )
        if (!degradedTracks.containsKey(trackId)) {
            if (isDegraded) {
                degradedTracks[trackId] = DegradationEvent(eventTime, 1)
                Log.d(TAG, "Size after adding: ${degradedTracks.size}")
            }
        } else {
            // we know the track is degraded

            if (!isDegraded) {
                // The size logged here is the size before the entry is removed.
                Log.d(TAG, "Size after removing: ${degradedTracks.size}")
                removeAndReportIfRequired(eventTime, trackId, false)
            } else {
                // If the entry was removed after the containsKey check, nothing is written back,
                // so a closed entry is not brought back.
                degradedTracks[trackId]?.also {
                    degradedTracks[trackId] = it.copy(count = it.count + 1)
                    Log.d(TAG, "Size after updating: ${degradedTracks.size}")
                }
            }
        }
    }

    /**
     * Only removals matter here, and they are stamped with the current time. Additions are
     * ignored.
     */
    override suspend fun trackStatusChanged(trackId: String, added: Boolean) {
        if (!added) {
            trackRemoved(trackId, System.currentTimeMillis())
        }
    }

    suspend fun onCallEnded(time: Long = System.currentTimeMillis()) {
        Log.d(TAG, "Call ended")
        // Each open entry is reported as hidden, and clear() then empties anything added while the
        // loop ran. The blocking flush makes the reports go out before the call-end handling
        // returns.
        degradedTracks.keys.map { trackId ->
            removeAndReportIfRequired(time, trackId, true)
        }
        degradedTracks.clear()
        flushBlocking()
    }

    fun trackRemoved(hmsTrackId: String, time: Long = System.currentTimeMillis()) {
        Log.d(TAG, "Track removed $hmsTrackId")
        removeAndReportIfRequired(time, hmsTrackId, true)
    }
}

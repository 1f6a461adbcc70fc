/*
 * Feeds the generator timed degraded and restored events for two tracks and checks the restoration
 * analytics it sends. Flush sends one event per finished degraded period, and call end sends a
 * hidden event for each period still open. Repeated states add nothing.
 */
package live.hms.video.connection.degredation

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import live.hms.video.await
import live.hms.video.events.AnalyticsEvent
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscribeDegradationAnalyticsGeneratorTest {
    @Test
    fun eachDegradedPeriodEndsInOneRestorationAndCallEndHidesTheRest() {
        val sent = CopyOnWriteArrayList<AnalyticsEvent>()
        val generator = SubscribeDegradationAnalyticsGenerator(AnalyticsEventsService { sent.add(it) })
        // Track a is degraded at 1000, again at 2000, restored at 3000 and again at 4000. One
        // event is expected, with start 1000 and duration 2000.
        generator.event(1000, true, "a")
        generator.event(2000, true, "a")
        generator.event(3000, false, "a")
        generator.event(4000, false, "a")
        // b is degraded at 1500 and never restored, so flush sends nothing for it.
        generator.event(1500, true, "b")
        generator.flush()
        // Polls before asserting, so a delivery that finishes after flush returns still passes.
        await(failure = { "nothing flushed" }) { sent.isNotEmpty() }
        assertEquals(listOf(AnalyticsEventFactory.subscribeDegradationRestoration(3000, "a", 1000, 2000, false)), sent)

        // Ends the call at time 5000, while b is still degraded.
        runBlocking { generator.onCallEnded(5000) }
        assertEquals(AnalyticsEventFactory.subscribeDegradationRestoration(5000, "b", 1500, 1000, true), sent.last())
        // Only b's event is added at call end, because a's period had already ended.
        assertEquals(2, sent.size)
    }
}

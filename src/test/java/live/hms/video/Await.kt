/*
 * Test helper that waits for work finishing on other threads or on the main looper.
 */
package live.hms.video

import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

/** Polls [condition] until it holds, running posted main-thread work, and fails after [timeoutMs]. */
fun await(timeoutMs: Long = 20_000, failure: () -> String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Checked only while the condition is false, so a condition that has just been met passes
        // even at the deadline.
        assertTrue(failure(), System.currentTimeMillis() < deadline)
        // Runs posted main-looper tasks, which Robolectric holds until it is told to idle.
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

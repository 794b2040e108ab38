/*
 * Counts playback recovery failures up to three and picks a retry delay from that count. The count
 * is cleared once stable sees a minute of steady progress.
 */
package com.brabevex.player

internal class LiveRecoveryPolicy {
    private var failures = 0
    private var since = -1L
    private var last = -1L

    fun attempt(): Int = failures + 1
    fun exhausted(): Boolean = failures >= MAX_FAILURES
    fun recordFailure() { failures = (failures + 1).coerceAtMost(MAX_FAILURES) }
    fun interrupt() { since = -1L }
    fun reset() { failures = 0; interrupt() }

    // After a minute of uninterrupted progress the failure count is cleared.
    fun stable(now: Long, progressing: Boolean): Boolean {
        if (!progressing) {
            interrupt()
            return false
        }
        // The progress streak restarts when samples are more than 4.5 s apart or the clock went
        // backwards.
        if (since < 0L || now - last !in 0L..4_500L) since = now
        last = now
        if (now - since < 60_000L) return false
        failures = 0
        return true
    }

    fun delayMs(minimumMs: Long, resumeOnly: Boolean = false): Long =
        if (resumeOnly) minimumMs.coerceAtLeast(0L)
        else maxOf(minimumMs, delays[failures.coerceAtMost(delays.lastIndex)])

    private companion object {
        const val MAX_FAILURES = 3
        val delays = longArrayOf(3_000L, 10_000L, 30_000L)
    }
}

/*
 * Tests the plain policy classes directly, with times passed in as milliseconds.
 */
package com.brabevex.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The live recovery rules the player rests on: back-off, reopen budget, stall detection. */
class LiveRecoveryRulesTest {
    @Test
    fun recoveryPolicyBacksOffAndResets() {
        val p = LiveRecoveryPolicy()
        // The first delay is 3,000 ms.
        assertEquals(3_000L, p.delayMs(0L))
        repeat(5) { p.recordFailure() }
        assertTrue(p.exhausted())
        // After five failures the policy is exhausted and the delay is capped at 30,000 ms.
        assertEquals(30_000L, p.delayMs(0L))
        assertFalse(p.stable(0L, true))
        var t = 0L
        // Stable samples taken every 4,000 ms up to 60,000 ms clear the failures.
        while (t < 60_000L) { t += 4_000L; p.stable(t, true) }
        assertFalse(p.exhausted())
    }

    @Test
    fun reopenBudgetAllowsSixPerTenMinutes() {
        var now = 0L
        // The clock is injected, so the window can be moved by assigning now.
        val b = LiveReopenBudget { now }
        repeat(6) { assertTrue(b.tryReopen("a")) }
        assertFalse(b.tryReopen("a"))
        // Each key has its own budget: "b" still opens after "a" has used six.
        assertTrue(b.tryReopen("b"))
        // 600,000 ms is ten minutes.
        now = 600_000L
        assertTrue(b.tryReopen("a"))
    }

    @Test
    fun healthReportsStallAfterTwelveSeconds() {
        val h = LiveHealth()
        var t = 0L
        assertFalse(h.stuck(t, 1_000L, 10L))
        // Position 1,000 never changes across samples taken every 3,000 ms up to 12,000 ms.
        while (t < 12_000L) { t += 3_000L; h.stuck(t, 1_000L, 10L) }
        assertTrue(h.stuck(t, 1_000L, 10L))
        // A position that moves clears the stall.
        assertFalse(h.stuck(t + 3_000L, 2_000L, 11L))
    }
}

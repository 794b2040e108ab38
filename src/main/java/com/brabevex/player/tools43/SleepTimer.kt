/*
 * Keeps a two-phase sleep timer. arm stores a preset in pending, and attach turns it into an
 * absolute end time. remaining, minutes and consume then read that end against a clock the caller
 * supplies. pending and end are never both set, since each step that sets one clears the other.
 */
package com.brabevex.player.tools43

/**
 * A sleep timer that arms from *playback*, not from a tap on the panel.
 *
 *  - arming records a duration and nothing else;
 *  - the countdown only *begins* when [attach] is called;
 *  - after that, only the supplied time moves it.
 *
 * Pure domain logic: the caller supplies the time, so the whole state machine
 * is unit-testable with synthetic time.
 */
class SleepTimer {

    /**
     * Minutes armed but not yet counting. NONE (0) means nothing is pending, and it cannot clash
     * with a preset because no preset is zero.
     */
    private var pending: Int = NONE
    /**
     * Absolute deadline in the caller's clock; it stays null until attach runs.
     */
    private var end: Long? = null

    /** Arm a timer. Any previous one is replaced. [minutes] must be one of [choices]. */
    fun arm(minutes: Int, now: Long? = null) {
        require(minutes in choices)
        pending = minutes
        // Clearing end means re-arming a running timer waits for the next attach instead of
        // keeping the old deadline.
        end = null
        if (now != null) attach(now)
    }

    /**
     * The player has started: start the countdown. A no-op when nothing is
     * pending, so calling it on every play/resume is safe.
     */
    fun attach(now: Long) {
        if (pending == NONE) return
        // For 30 minutes attached at now = 1000, end becomes 1000 + 1,800,000 = 1,801,000. The
        // Long multiplier keeps the product out of Int range.
        end = now + pending * 60_000L
        pending = NONE
    }

    /** Remaining time, or `null` while nothing is counting - disarmed or not started yet. */
    fun remaining(now: Long): Long? = end?.let { (it - now).coerceAtLeast(0) }

    /** Remaining whole minutes, rounded up: 30:00 left is 30, 14:59 left is 15. */
    fun minutes(now: Long): Int =
        remaining(now)?.let { ((it + 59_999) / 60_000).toInt() } ?: pending

    /**
     * Whether the timer has fired. Consumes it: a fired timer disarms, so it
     * cannot fire again - and a timer that was only pending (playback never
     * started) reports `false`, since it never counted.
     */
    fun consume(now: Long): Boolean {
        // A timer that is only pending, or cancelled, gives null rather than 0, so it returns
        // false here. The value 0 is reached once now passes end, because remaining clamps at
        // zero.
        if (remaining(now) != 0L) return false
        cancel()
        return true
    }

    fun cancel() {
        pending = NONE
        end = null
    }

    companion object {
        private const val NONE = 0

        /** Offered presets, in minutes. */
        val choices = listOf(30, 60, 90, 120)
    }
}

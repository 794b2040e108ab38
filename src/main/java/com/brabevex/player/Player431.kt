/*
 * Guards and formats player diagnostic values, returning null when a value is stale, negative or
 * unknown.
 */
package com.brabevex.player

/** Formatting and guard helpers for player diagnostics. */
object Player431 {
    /** Returns [mbps] only if it was sampled within the last 10 seconds and is positive and finite. */
    fun rate(now: Long, sampled: Long, mbps: Double): Double? {
        val age = now - sampled
        // The age must lie in [0, 10,000) ms, so a sample time after now is rejected. For example,
        // now 15,000 and sampled 5,000 give an age of 10,000, which returns null.
        return mbps.takeIf { sampled > 0L && age in 0L until 10_000L && it.isFinite() && it > 0.0 }
    }

    /** Converts milliseconds to seconds; null or negative input gives null. */
    fun seconds(ms: Long?): Double? = ms?.takeIf { it >= 0 }?.let { it / 1000.0 }

    /** Format a known video size; non-positive dimensions return null. */
    fun size(width: Int, height: Int): String? =
        if (width > 0 && height > 0) "$width \u00D7 $height" else null
}

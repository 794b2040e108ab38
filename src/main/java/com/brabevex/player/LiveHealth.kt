/*
 * Detects a stalled live stream from periodic samples of playback position and rendered frame
 * count, with reset making the next sample restart both timers.
 */
package com.brabevex.player

internal class LiveHealth {
    private var previous = -1L
    private var position = 0L
    private var frames: Long? = null
    private var clockAt = 0L
    private var frameAt = 0L

    fun reset() { previous = -1L }

    // Stuck when neither the position nor the rendered frame count has advanced for 12 seconds.
    fun stuck(now: Long, ms: Long, rendered: Long?): Boolean {
        // A sample continues the run only if it comes at most 4.5 s after the previous one and the
        // position has not gone backwards.
        val contiguous = previous >= 0L && now - previous in 0L..4_500L && ms >= position
        if (!contiguous || ms != position) clockAt = now
        if (!contiguous || rendered == null || rendered != frames) frameAt = now
        previous = now
        position = ms
        frames = rendered
        // The older timer decides, so a stall in either value alone reports stuck; with rendered
        // null only the position counts.
        return now - minOf(clockAt, frameAt) >= 12_000L
    }
}

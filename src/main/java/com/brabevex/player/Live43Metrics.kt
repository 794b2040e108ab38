/*
 * Times startup and counts cuts, shifting the open time past suspended spans; one cut counts until
 * playback starts again.
 */
package com.brabevex.player

/** Startup time and playback cuts of one live session, not counting suspended time. */
class Live43Metrics(private var opened: Long) {
    var reconnects = 0
    var startup: Long? = null
        private set
    var cuts = 0
        private set

    private var interrupted = false
    private var suspended: Long? = null

    fun suspendAt(now: Long) {
        if (suspended == null) suspended = now
    }

    fun resumeAt(now: Long) {
        // Example: opened 100, suspended at 150, resumed at 190, so opened becomes 140.
        suspended?.let { opened += now - it }
        suspended = null
    }

    fun started(now: Long) {
        if (suspended != null) return
        if (startup == null) startup = now - opened
        interrupted = false
    }

    fun cut() {
        if (suspended != null || startup == null || interrupted) return
        interrupted = true
        cuts++
    }
}

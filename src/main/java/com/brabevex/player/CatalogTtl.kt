/*
 * Decides whether a saved catalog can be reused by comparing its age with a limit that depends on
 * whether it is live.
 */
package com.brabevex.player

/** Freshness check for a locally saved catalog. */
object CatalogTtl {
    private const val HOUR_MS = 60 * 60 * 1000L

    /**
     * Whether a catalog saved at `savedAt` is still fresh at `now`: up to 6h for live, 12h otherwise.
     * A missing save time or one in the future is never fresh.
     */
    fun isFresh(savedAt: Long, now: Long, live: Boolean): Boolean {
        if (savedAt <= 0L || now < savedAt) return false
        val ttlMs = if (live) 6 * HOUR_MS else 12 * HOUR_MS
        // The comparison is strict, so a live catalog saved exactly 6h (21,600,000 ms) before now
        // is already stale.
        return now - savedAt < ttlMs
    }
}

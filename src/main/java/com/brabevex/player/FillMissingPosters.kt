/*
 * Fetches posters on the IO dispatcher for rail items that lack art, and refreshes only the rails
 * that changed.
 */
package com.brabevex.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeActivity.fillPosters() {
    // Cap the number of per-item poster lookups, lower on low-resource devices.
    val budget = if (PerformanceProfile.isLowResource()) 6 else 16
    var touched = 0
    // Iterates a copy, so changes to rails during the suspending fetches don't disturb the loop.
    rails.toList().forEachIndexed { idx, rail ->
        var changed = false
        rail.items.forEach { item ->
            if (item.art.isNotBlank()) return@forEach
            if (item.kind == MediaKind.LIVE) return@forEach
            // Past the budget the remaining items are skipped, and a rail that changed is still
            // refreshed.
            if (touched >= budget) return@forEach
            // Counts attempts, not successes: with a budget of 6, six lookups that return null
            // still use it up.
            touched++
            val poster = withContext(Dispatchers.IO) { tmdbPoster(item.name, item.kind == MediaKind.SERIES) }
            if (poster != null) {
                item.poster = poster
                changed = true
            }
        }
        if (changed) adapter.notifyItemChanged(idx)
    }
}

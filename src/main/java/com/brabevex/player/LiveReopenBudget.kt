/*
 * Limits how often each channel may be reopened, using a sliding window of timestamps read from
 * the injected clock.
 */
package com.brabevex.player

import java.util.ArrayDeque

internal class LiveReopenBudget(private val now: () -> Long) {
    private val reopenings = LinkedHashMap<String, ArrayDeque<Long>>()

    // Allows at most 6 reopenings per channel within a 10-minute window.
    fun tryReopen(channel: String): Boolean {
        val current = now()
        val iterator = reopenings.values.iterator()
        while (iterator.hasNext()) {
            val history = iterator.next()
            // Every channel's history is pruned on each call, and emptied channels are removed
            // from the map.
            while (history.isNotEmpty() && current - history.first >= 600_000L) history.removeFirst()
            if (history.isEmpty()) iterator.remove()
        }
        val history = reopenings.getOrPut(channel) { ArrayDeque() }
        // A refused attempt is not recorded, so calls succeed again once the oldest entry reaches
        // 10 minutes.
        if (history.size >= 6) return false
        history.addLast(current)
        return true
    }
}

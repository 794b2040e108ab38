/*
 * Caches schedule entries by key; the third constructor argument orders iteration and eviction by
 * access instead of insertion.
 */
package com.brabevex.player

// Access-ordered map that drops the least recently used entry once it holds more than 120.
class ScheduleLruMap : LinkedHashMap<ScheduleCache.Key, ScheduleCache.Entry>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<ScheduleCache.Key, ScheduleCache.Entry>): Boolean =
        size > 120
}

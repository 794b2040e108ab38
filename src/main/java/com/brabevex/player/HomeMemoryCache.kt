/*
 * Holds one in-memory set of home rows for a single key, replaced whenever a different key is
 * prepared. A counter of running loads lets trim drop the rows only while no load is active, so
 * beginLoad and endLoad must be paired.
 */
package com.brabevex.player

import java.util.concurrent.atomic.AtomicInteger

object HomeMemoryCache {
    class Rows(val key: String) {
        var movies: HomeSnapshot? = null
        var series: HomeSnapshot? = null
        var stamp = 0L
        fun fresh(): Boolean = CatalogTtl.isFresh(stamp, System.currentTimeMillis(), false)
    }
    private val activeLoads = AtomicInteger(0)
    private var current = Rows("")
    fun prepareFor(key: String): Rows {
        if (current.key != key) current = Rows(key)
        return current
    }
    fun beginLoad() { activeLoads.incrementAndGet() }
    fun endLoad() { activeLoads.decrementAndGet() }
    fun trim() { if (activeLoads.get() == 0) clear() }
    fun clear() { current = Rows("") }
}

/*
 * Keeps guide schedules per profile, server and channel key for a short while, so moving through
 * channels and the guide does not ask the panel again. The clock is passed in (EpgRepository gives
 * elapsedRealtime). A load that yields null is not kept, so the next call asks again; the map is
 * a ScheduleLruMap and drops its least recently used entry past 120.
 */
package com.brabevex.player

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ScheduleCache(private val clock: () -> Long) {
    data class Key(val profileId: String, val server: String, val channelKey: String)
    data class Entry(val programs: List<EpgProgram>, val loadedAt: Long)

    private val entries = ScheduleLruMap()
    private val lock = Mutex()

    /** An entry younger than MAX_AGE_MS is served; otherwise load runs and a non-null result is stored. */
    suspend fun get(
        profileId: String,
        server: String,
        channelKey: String,
        load: suspend () -> List<EpgProgram>?,
    ): List<EpgProgram>? {
        val key = Key(profileId, server, channelKey)
        lock.withLock { entries[key] }?.takeIf { clock() - it.loadedAt < MAX_AGE_MS }?.let { return it.programs }
        val programs = load() ?: return null
        lock.withLock { entries[key] = Entry(programs, clock()) }
        return programs
    }

    private companion object {
        const val MAX_AGE_MS = 10 * 60 * 1000L
    }
}

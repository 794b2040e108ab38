/*
 * Returns one series' episodes and keeps the last non-empty list in shared XtreamApi state. A
 * stored list is reused only when base, user and series id all match and the generation counter
 * has not moved; the password is not part of the key.
 */
package com.brabevex.player

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

/**
 * Reads a series' episodes under the episode lock. A stored snapshot for the same
 * series and the current generation is returned instead of reading again.
 */
internal class EpisodesLoader(
    private val base: String,
    private val user: String,
    private val seriesId: String,
    private val pass: String,
) {
    /**
     * The lock covers the check, the read and the store, so a caller that waits gets what the
     * first caller stored.
     */
    suspend fun load() = XtreamApi.episodeLock.withLock {
        val key = XtreamApi.EpisodeKey(base, user, seriesId)
        val generation = XtreamApi.episodeGeneration.get()
        XtreamApi.episodeSnapshot?.takeIf { it.key == key && it.generation == generation }?.let {
            return@withLock it.items  // the snapshot is for this series and still current
        }
        val fetched = XtreamApi.readEpisodes(base, user, pass, seriesId)
        currentCoroutineContext().ensureActive()  // cancelled while reading: do not store
        // Store only a non-empty list whose generation has not moved during the read.
        if (fetched.isNotEmpty() && XtreamApi.episodeGeneration.get() == generation) {
            XtreamApi.episodeSnapshot = XtreamApi.EpisodeSnapshot(key, fetched, generation)
        }
        // An empty result goes back to the caller but leaves any earlier snapshot in place, so the
        // next call reads again.
        fetched
    }
}

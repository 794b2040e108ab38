/*
 * Loads one TV season's episodes by trying the in-memory episodeCache, then the copy from
 * readEpisodes, then the network, and writes any fetched result back to both layers.
 */
package com.brabevex.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Episode metadata (overview, still, air date, name) for one TV season. Cached. */
suspend fun Tmdb.episodes(tmdbId: Int, season: Int): List<TmdbEpisode> = withContext(Dispatchers.IO) {
    // Non-positive ids or season numbers return an empty list without touching either cache.
    if (tmdbId <= 0 || season <= 0) return@withContext emptyList()
    val key = "episodes2:$tmdbId:$season"
    synchronized(episodeCache) { episodeCache[key] }?.let { return@withContext it }
    // A persisted hit is copied into memory so later calls skip readEpisodes.
    readEpisodes(key)?.let {
        synchronized(episodeCache) { episodeCache[key] = it }
        return@withContext it
    }

    // A failed fetch or missing episodes array returns an empty list that is not cached, so the
    // next call retries.
    val json = fetch("https://api.themoviedb.org/3/tv/$tmdbId/season/$season?api_key=$KEY&language=es-MX") ?: return@withContext emptyList()
    val rows = json.optJSONArray("episodes") ?: return@withContext emptyList()
    val result = (0 until rows.length()).mapNotNull { index ->
        val row = rows.optJSONObject(index) ?: return@mapNotNull null
        TmdbEpisode(
            number = row.optInt("episode_number"),
            overview = row.optString("overview"),
            still = row.optString("still_path").takeIf { it.isNotBlank() && it != "null" }
                ?.let { "https://image.tmdb.org/t/p/w780$it" }.orEmpty(),
            airDate = row.optString("air_date"),
            name = row.optString("name").takeIf { it != "null" }.orEmpty(),
        )
    }
    synchronized(episodeCache) { episodeCache[key] = result }
    writeEpisodes(key, result)
    result
}

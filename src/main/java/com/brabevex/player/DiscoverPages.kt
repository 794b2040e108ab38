/*
 * Fetches discover pages 1 through pages on the IO dispatcher, joins their parsed movies in page
 * order and memoizes the combined list in discoverCache under the filter and page count.
 */
package com.brabevex.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Several pages of a /discover list (sorted by popularity), cached. */
suspend fun Tmdb.discover(filter: String, pages: Int): List<Trend> = withContext(Dispatchers.IO) {
    val key = "$filter|$pages"
    synchronized(discoverCache) { discoverCache[key] }?.let { return@withContext it }
    val out = (1..pages).flatMap { page ->
        val json = fetch("https://api.themoviedb.org/3/discover/movie?api_key=$KEY&language=es-MX&sort_by=popularity.desc&vote_count.gte=150&include_adult=false&page=$page&$filter")
        // A page that fails or has no results adds nothing instead of aborting the remaining
        // pages.
        val arr = json?.optJSONArray("results") ?: return@flatMap emptyList<Trend>()
        parseTrends(arr, false)
    }
    // Empty lists are not stored, so a call where every page failed is retried next time.
    if (out.isNotEmpty()) synchronized(discoverCache) { discoverCache[key] = out }
    out
}

/*
 * Returns one backdrop image path for a discover filter, checking a timestamped JSON entry in
 * SharedPreferences before fetching and parsing results, then storing the chosen value.
 */
package com.brabevex.player

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The first non-blank backdrop from a popularity-sorted /discover list. Cached for a week. */
suspend fun Tmdb.discoverBackdrop(filter: String): String = withContext(Dispatchers.IO) {
    val prefs = Tmdb.appContext?.getSharedPreferences("tmdb_metadata", Context.MODE_PRIVATE)
    val key = "disc:$filter"
    // An entry that fails to parse or is older than 604,800,000 ms falls through to a fresh fetch;
    // without an app context nothing is read or written.
    prefs?.getString(key, null)?.let { cached ->
        runCatching { JSONObject(cached) }.getOrNull()?.let { entry ->
            if (System.currentTimeMillis() - entry.optLong("cachedAt") < DISK_MAX_AGE_MS)
                return@withContext entry.optString("b")
        }
    }
    val json = fetch("https://api.themoviedb.org/3/discover/movie?api_key=$KEY&language=es-MX&sort_by=popularity.desc&vote_count.gte=500&include_adult=false&$filter")
    // A failed fetch returns an empty string without caching it.
    val arr = json?.optJSONArray("results") ?: return@withContext ""
    val backdrop = parseTrends(arr, false).firstNotNullOfOrNull { it.backdrop.takeIf(String::isNotBlank) }.orEmpty()
    // An empty backdrop is stored too, so a list without backdrops is not refetched until the
    // entry expires.
    prefs?.edit()?.putString(key, JSONObject().put("b", backdrop).put("cachedAt", System.currentTimeMillis()).toString())?.apply()
    backdrop
}

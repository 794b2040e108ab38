/*
 * Returns a collection's released parts. It checks an in-memory map first, then JSON stored in
 * preferences, and otherwise fetches the TMDB collection endpoint and trims the result before
 * storing it. Parts are parsed, matched back to their release dates by title, kept only if dated
 * up to today, and sorted. The result goes into the in-memory map, or null when no parts remain.
 */
package com.brabevex.player

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun Tmdb.collection(id: Int): TmdbCollection? = withContext(Dispatchers.IO) {
    if (id <= 0) return@withContext null
    // containsKey is used so that a cached null also counts as a hit and skips all work.
    synchronized(Tmdb.collectionCache) { if (Tmdb.collectionCache.containsKey(id)) return@withContext Tmdb.collectionCache[id] }
    val prefs = Tmdb.appContext?.getSharedPreferences("tmdb_metadata", Context.MODE_PRIVATE)
    val cacheKey = "coll:$id"
    // Stored collections are reused for seven days before being fetched again.
    val root = prefs?.getString(cacheKey, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        ?.takeIf { System.currentTimeMillis() - it.optLong("cachedAt") < Tmdb.DISK_MAX_AGE_MS }
        ?: run {
            val fetched = Tmdb.fetch("https://api.themoviedb.org/3/collection/$id?api_key=${Tmdb.KEY}&language=es-MX")
                ?.let(Tmdb::trimCollection) ?: return@withContext null
            prefs?.edit()?.putString(cacheKey, fetched.toString())?.apply()
            fetched
        }
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    val parts = root.optJSONArray("parts")?.let { Tmdb.parseTrends(it, false) }.orEmpty()
        .filter { it.year.isNotBlank() }
    val datesByTitle = root.optJSONArray("parts")?.let { arr ->
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .associate { it.optString("title").trim() to it.optString("release_date") }
    }.orEmpty()
    // Only parts already released, ordered by release date.
    val partsWithDates = parts.filter { item ->
        val date = datesByTitle[item.title].orEmpty()
        // Dates in yyyy-MM-dd form compare as strings in date order, e.g. "2023-05-01" <=
        // "2024-01-15". Parts with no known date are dropped.
        date.isNotBlank() && date <= today
    }.sortedBy { datesByTitle[it.title] }
    val collection = TmdbCollection(
        id = id,
        name = Tmdb.cleanCollectionName(root.optString("name")),
        backdrop = root.optString("backdrop_path").takeIf { it.isNotBlank() && it != "null" }
            ?.let { "https://image.tmdb.org/t/p/w780$it" }.orEmpty(),
        parts = partsWithDates,
    )
    collection.takeIf { it.parts.isNotEmpty() }.also {
        synchronized(Tmdb.collectionCache) { Tmdb.collectionCache[id] = it }
    }
}

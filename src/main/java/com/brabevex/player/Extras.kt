/*
 * Builds a TmdbExtras for a movie or series from one detail request, using a memory, then
 * readExtras, then network lookup and writing fetched results to both caches. Each appended block
 * is parsed on its own, so a missing block yields an empty value rather than failing the whole
 * result.
 */
package com.brabevex.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Logo, cast, recommendations, collection, trailer and age label from a single
 * append_to_response request. Cached.
 */
suspend fun Tmdb.extras(tmdbId: Int, isSeries: Boolean): TmdbExtras? = withContext(Dispatchers.IO) {
    // A non-positive id returns null, as does a failed fetch below.
    if (tmdbId <= 0) return@withContext null
    // The media type is part of the key so that movie and series entries with the same id are kept
    // apart.
    val key = "extras2:${if (isSeries) "tv" else "movie"}:$tmdbId"
    synchronized(extrasCache) { extrasCache[key] }?.let { return@withContext it }
    readExtras(key)?.let {
        synchronized(extrasCache) { extrasCache[key] = it }
        return@withContext it
    }

    val type = if (isSeries) "tv" else "movie"
    // Picks which ratings block is appended to the request for ageLabel to read from the response.
    val ratingsPath = if (isSeries) "content_ratings" else "release_dates"
    val json = fetch("https://api.themoviedb.org/3/$type/$tmdbId?api_key=$KEY&language=es-MX&append_to_response=images,credits,$ratingsPath,recommendations,videos&include_image_language=es,en,null&include_video_language=es,en") ?: return@withContext null

    // Logo: Spanish first, then English, then any.
    val logos = json.optJSONObject("images")?.optJSONArray("logos")
        ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
    val logo = (logos.firstOrNull { it.optString("iso_639_1") == "es" }
        ?: logos.firstOrNull { it.optString("iso_639_1") == "en" }
        ?: logos.firstOrNull())?.optString("file_path")
        ?.takeIf { it.isNotBlank() && it != "null" }
        ?.let { "https://image.tmdb.org/t/p/w500$it" }.orEmpty()

    // Cast members without a profile picture are dropped before the first ten are taken, so the
    // list can hold fewer than ten.
    val cast = json.optJSONObject("credits")?.optJSONArray("cast")
        ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
        .orEmpty()
        .mapNotNull { c ->
            val profile = c.optString("profile_path").takeIf { it.isNotBlank() && it != "null" } ?: return@mapNotNull null
            TmdbCast(c.optString("name"), c.optString("character"), "https://image.tmdb.org/t/p/w185$profile", c.optInt("id"))
        }
        .take(10)

    val similar = json.optJSONObject("recommendations")?.optJSONArray("results")
        ?.let { parseTrends(it, isSeries) }
        .orEmpty()

    val collectionObj = json.optJSONObject("belongs_to_collection")

    // YouTube trailer, Spanish preferred.
    val videos = json.optJSONObject("videos")?.optJSONArray("results")
        ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
        .orEmpty()
        .filter { it.optString("site") == "YouTube" && it.optString("type") == "Trailer" }
    // With no Spanish-tagged trailer, the first YouTube trailer of any language is used; with none
    // at all, the key is empty.
    val trailerKey = (videos.firstOrNull { it.optString("iso_639_1") == "es" }
        ?: videos.firstOrNull())?.optString("key").orEmpty()

    val result = TmdbExtras(
        logo = logo,
        age = ageLabel(json, isSeries),
        cast = cast,
        recommendations = similar,
        collectionId = collectionObj?.optInt("id") ?: 0,
        collectionName = cleanCollectionName(collectionObj?.optString("name").orEmpty()),
        trailer = trailerKey,
    )
    synchronized(extrasCache) { extrasCache[key] = result }
    writeExtras(key, result)
    result
}

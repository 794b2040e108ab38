/*
 * Looks up a poster URL first in memory, then on disk, then through TMDB search. Each miss is
 * written back to the layers above it, so later calls stop earlier.
 */
package com.brabevex.player

import java.net.URLEncoder

// Resolver poster TMDB por título (con caché memoria + disco).
// "NONE" en disco marca un título ya buscado sin póster.
suspend fun tmdbPoster(title: String, isSeries: Boolean): String? {
    val key = Tmdb.cleanTitle(title).takeIf { it.isNotBlank() } ?: return null
    // Memory and disk share the key with the media kind, so a movie and a series with one title
    // keep their own posters. The memory cache stores null for titles already known to have no
    // poster, so containsKey decides the hit, not the value.
    val diskKey = Tmdb.posterKey(key, isSeries)
    synchronized(Tmdb.cache) { if (Tmdb.cache.containsKey(diskKey)) return Tmdb.cache[diskKey] }
    val disk = Tmdb.posterFromDisk(diskKey)
    if (disk != null) {
        val poster = if (disk == "NONE") null else disk
        synchronized(Tmdb.cache) { Tmdb.cache[diskKey] = poster }
        return poster
    }
    val url = "https://api.themoviedb.org/3/search/${if (isSeries) "tv" else "movie"}" +
              "?api_key=${Tmdb.KEY}&language=es-MX&query=${URLEncoder.encode(key, "UTF-8")}"
    // Only the first search hit is used. Its poster path is prefixed with the w342 image base. A
    // failed search stores nothing, so the title is searched again next time.
    val res = (Tmdb.fetch(url) ?: return null).optJSONArray("results")?.optJSONObject(0)
    val path = res?.optString("poster_path", "")
        ?.takeIf { it.isNotBlank() && it != "null" }
    val full = path?.let { "https://image.tmdb.org/t/p/w342$it" }
    synchronized(Tmdb.cache) { Tmdb.cache[diskKey] = full }
    Tmdb.posterToDisk(diskKey, full)
    return full
}

/*
 * Fetches a person's combined cast credits, then filters and sorts the raw JSON before parsing
 * each entry on its own. The list is then deduplicated and stored in Tmdb.personCache, which is
 * locked for every read and write. A failed fetch returns an empty list without caching it, so the
 * next call tries again.
 */
package com.brabevex.player

// Filmografía completa de una persona vía /person/{id}/combined_credits.
// Devuelve películas y series donde participó (como cast), ordenadas por
// popularidad descendente. Cache por id en memoria.
suspend fun tmdbPersonCredits(personId: Int): List<Trend> {
    if (personId <= 0) return emptyList()
    // The lock covers only the lookup, so two concurrent misses can both fetch, and the later
    // write wins.
    synchronized(Tmdb.personCache) { Tmdb.personCache[personId] }?.let { return it }
    val arr = Tmdb.fetch("https://api.themoviedb.org/3/person/$personId/combined_credits" +
        "?api_key=${Tmdb.KEY}&language=es-MX")?.optJSONArray("cast") ?: return emptyList()
    // Convertir a lista + filtrar movie/tv + excluir TV shows donde el personaje
    // contiene "Self" (apariciones como sí mismo).
    val items = (0 until arr.length())
        .mapNotNull { arr.optJSONObject(it) }
        .filter { o ->
            val mt = o.optString("media_type")
            mt == "movie" || mt == "tv"
        }
        .filter { o ->
            if (o.optString("media_type") != "tv") return@filter true
            val char = o.optString("character")
            // Excluir apariciones como "Self".
            !char.contains("Self", ignoreCase = true)
        }
        .sortedByDescending { it.optDouble("popularity") }
    // parseTrends aplica un solo flag isSeries a todo el array, y combined_credits
    // mezcla pelis y series, así que se parsea item por item con su propio flag.
    val results = items.flatMap { o ->
        val isSeries = o.optString("media_type") == "tv"
        Tmdb.parseTrends(org.json.JSONArray().apply { put(o) }, isSeries)
    }
    val clean = results
        .distinctBy { it.isSeries to it.title }
    synchronized(Tmdb.personCache) { Tmdb.personCache[personId] = clean }
    return clean
}

/*
 * Walks pages 1 and 2 for movies, then for TV, appending the parsed results in that order. A page
 * whose fetch fails is skipped, so the list may be partial or empty.
 */
package com.brabevex.player

// Trending de TMDB (pelis + series) de la semana, en español.
// 2 páginas por tipo, 4 páginas en total.
suspend fun tmdbTrendingFresh(): ArrayList<Trend> {
    val out = ArrayList<Trend>(80)
    for ((media, isSeries) in listOf("movie" to false, "tv" to true)) {
        for (page in 1..2) {
            val url = "https://api.themoviedb.org/3/trending/$media/week" +
                      "?api_key=${Tmdb.KEY}&language=es-MX&page=$page"
            val arr = Tmdb.fetch(url)?.optJSONArray("results") ?: continue
            out.addAll(Tmdb.parseTrends(arr, isSeries))
        }
    }
    return out
}

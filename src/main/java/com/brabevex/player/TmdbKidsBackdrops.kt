/*
 * Turns one TMDB discover query into a list of backdrop URLs. It returns an empty list when the
 * fetch or its results array is missing.
 */
package com.brabevex.player

// Fondos reales para el modo kids en home: trae películas de animación (genero
// 16) aptas para familia (US:PG o menos) desde TMDB en español + devuelve hasta
// 10 backdrops no vacíos.
suspend fun tmdbKidsBackdrops(): List<String> {
    val url = "https://api.themoviedb.org/3/discover/movie" +
              "?api_key=${Tmdb.KEY}&language=es-MX&with_genres=16" +
              "&certification_country=US&certification.lte=PG" +
              "&sort_by=popularity.desc&vote_count.gte=300&include_adult=false"
    val arr = Tmdb.fetch(url)?.optJSONArray("results") ?: return emptyList()
    // Blanks are filtered out before take(10), so the cap of ten counts only usable backdrops.
    return Tmdb.parseTrends(arr, false).map { it.backdrop }.filter { it.isNotBlank() }.take(10)
}

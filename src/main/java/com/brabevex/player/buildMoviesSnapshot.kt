/*
 * Builds a home snapshot from the payload's movies and movie categories, as non-series.
 */
package com.brabevex.player

internal suspend fun HomeActivity.buildMoviesSnapshot(
    data: HomeCatalogPayload,
    trending: List<Trend>,
): HomeSnapshot {
    return buildSnapshot(data.movies, data.movieCategories, trending, series = false)
}

/*
 * Builds the movie home snapshot from fetched movie and category results plus trending rows.
 */
package com.brabevex.player

private suspend fun HomeActivity.movieSnapshot(
        movies: XtreamListResult<MediaItemX>,
        movieCats: XtreamListResult<Category>,
        trending: List<Trend>
    ): HomeSnapshot {
        // The series flag is fixed to false, so this path only builds movie snapshots.
        return buildSnapshot(
            raw = movies.items,
            cats = movieCats.items,
            trendRows = trending,
            isSeries = false
        )
    }

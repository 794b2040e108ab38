/*
 * Builds the movie home snapshot from fetched movie and category results plus trending rows.
 */
package com.brabevex.player

internal suspend fun HomeActivity.movieSnapshot(
        movies: XtreamListResult<MediaItemX>,
        movieCats: XtreamListResult<Category>,
        trending: List<Trend>
    ): HomeSnapshot {
        // The series flag is fixed to false, so this path only builds movie snapshots.
        return buildSnapshot(
            content = movies.items,
            cats = movieCats.items,
            trend = trending,
            series = false
        )
    }

/*
 * Builds the series home snapshot from already-fetched series, series categories and trending
 * lists, doing the work on the Default dispatcher.
 */
package com.brabevex.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeActivity.seriesSnapshot(
    series: XtreamListResult<MediaItemX>,
    seriesCats: XtreamListResult<Category>,
    trending: List<Trend>
): HomeSnapshot {
    return withContext(Dispatchers.Default) {
            buildSnapshot(series.items, seriesCats.items, trending, true)
        }
}

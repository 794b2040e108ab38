/*
 * Builds a home snapshot from the payload's series and series categories, as series.
 */
package com.brabevex.player

internal suspend fun HomeActivity.buildSeriesSnapshot(
    data: HomeCatalogPayload,
    trending: List<Trend>,
): HomeSnapshot {
    return buildSnapshot(data.series, data.seriesCategories, trending, series = true)
}

/*
 * Turns already fetched content and category results plus trending rows into a home snapshot,
 * forwarding the series flag.
 */
package com.brabevex.player

internal suspend fun HomeActivity.compactSnapshot(
    isSeries: Boolean,
    contentResult: XtreamListResult<MediaItemX>,
    categoryResult: XtreamListResult<Category>,
    trending: List<Trend>
): HomeSnapshot {
    return buildSnapshot(contentResult.items, categoryResult.items, trending, isSeries)
}

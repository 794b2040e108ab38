/*
 * Fetches the catalog list from the series endpoint when isSeries is true, otherwise from the
 * movies endpoint.
 */
package com.brabevex.player

internal suspend fun compactSnapshotContentResult(isSeries: Boolean, server: String, user: String, pass: String, request: CatalogRequest): XtreamListResult<MediaItemX> {
    return if (isSeries) {
        XtreamApi.seriesResult(server, user, pass, request)
    } else {
        XtreamApi.moviesResult(server, user, pass, request)
    }
}

/*
 * Chooses the series or VOD category endpoint from isSeries, passing credentials and the catalog
 * request through unchanged.
 */
package com.brabevex.player

internal suspend fun compactSnapshotCategoryResult(isSeries: Boolean, server: String, user: String, pass: String, request: CatalogRequest): XtreamListResult<Category> {
    return if (isSeries) {
        XtreamApi.seriesCategoriesResult(server, user, pass, request)
    } else {
        XtreamApi.vodCategoriesResult(server, user, pass, request)
    }
}

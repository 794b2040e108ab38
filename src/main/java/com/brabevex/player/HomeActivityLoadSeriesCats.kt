/*
 * Fetches the series categories for the given server credentials and catalog request.
 */
package com.brabevex.player

internal suspend fun seriesCats(server: String, user: String, pass: String, request: CatalogRequest): XtreamListResult<Category> {
        return XtreamApi.seriesCategoriesResult(server, user, pass, request)
    }

/*
 * Fetches the VOD categories for the given server credentials and catalog request.
 */
package com.brabevex.player

internal suspend fun movieCats(server: String, user: String, pass: String, request: CatalogRequest): XtreamListResult<Category> {
        return XtreamApi.vodCategoriesResult(server, user, pass, request)
    }

/*
 * Fetches the movie list for the given server credentials and catalog request.
 */
package com.brabevex.player

internal suspend fun movies(server: String, user: String, pass: String, request: CatalogRequest): XtreamListResult<MediaItemX> {
        return XtreamApi.moviesResult(server, user, pass, request)
    }

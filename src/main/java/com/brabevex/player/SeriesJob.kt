/*
 * Launches the series catalog fetch as an async child of the caller's scope and returns the
 * Deferred for a later await.
 */
package com.brabevex.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal fun CoroutineScope.startSeriesJob(
    server: String,
    user: String,
    pass: String,
    request: CatalogRequest
): Deferred<XtreamListResult<MediaItemX>> {
    return async { XtreamApi.seriesResult(server, user, pass, request) }
}

/*
 * Launches the series catalog fetch as an async child of the caller's scope and returns the
 * Deferred for a later await.
 */
package com.brabevex.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal fun CoroutineScope.startSeriesJob(
    s: String,
    u: String,
    p: String,
    request: CatalogRequest
): Deferred<XtreamListResult<MediaItemX>> {
    val seriesJob = async { XtreamApi.seriesResult(s, u, p, request) }
    return seriesJob
}

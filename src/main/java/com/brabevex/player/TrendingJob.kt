/*
 * Starts the trending fetch as an async child of the caller's scope; in kids mode the Deferred
 * resolves to an empty list.
 */
package com.brabevex.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal fun CoroutineScope.startTrendingJob(kids: Boolean): Deferred<List<Trend>> {
        // Kids mode skips the trending feed entirely
        return async { if (kids) emptyList() else Tmdb.trending() }
}

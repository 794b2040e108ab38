/*
 * Fetches trending entries on the IO dispatcher and keeps up to ten non-series backdrop URLs, in
 * feed order.
 */
package com.brabevex.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadDailyBackdropTop(): List<String> {
    return withContext(Dispatchers.IO) {
        // A failed fetch gives an empty list instead of throwing.
        runCatching { Tmdb.trending() }.getOrDefault(emptyList())
            .filter { !it.isSeries && it.backdrop.isNotBlank() }
            .take(10)
            .map { it.backdrop }
    }
}

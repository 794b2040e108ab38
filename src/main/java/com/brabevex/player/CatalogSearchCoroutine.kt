/*
 * Searches one cached catalog, picked by media kind, for entries whose names contain the needle
 * ignoring case, and returns them as media items; it is a suspend function object so a coroutine
 * can run it directly.
 */
package com.brabevex.player

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class CatalogSearchCoroutine(
    private val kind: MediaKind,
    private val request: CatalogRequest,
    private val base: String,
    private val needle: String,
) : suspend () -> List<MediaItemX> {
    override suspend fun invoke(): List<MediaItemX> {
        // Read here because the check lambda is not a suspend function and cannot get the context
        // itself.
        val currentCoroutineContext = currentCoroutineContext()
        // Lets the catalog scan stop early once this coroutine is cancelled.
        val checkActive: () -> Unit = { currentCoroutineContext.ensureActive() }
        return when (kind) {
            // Live channels are converted to media items tagged LIVE; a null catalog result gives
            // an empty list.
            MediaKind.LIVE -> XtreamApi
                .cachedCatalog(
                    request,
                    base,
                    CatalogKind.LIVE,
                    XtreamApi::parseChannel,
                    100,
                    { row -> row.name.contains(needle, ignoreCase = true) },
                    checkActive,
                )
                ?.items
                .orEmpty()
                .map { channel ->
                    MediaItemX(
                        channel.id,
                        channel.name,
                        channel.logo,
                        channel.categoryId,
                        MediaKind.LIVE,
                    )
                }

            MediaKind.MOVIE, MediaKind.SERIES -> {
                // One flag picks both catalog kind and parser, so series use parseSeries and
                // movies parseMovie.
                val seriesKind = kind == MediaKind.SERIES
                XtreamApi.cachedCatalog(
                    request,
                    base,
                    if (seriesKind) CatalogKind.SERIES else CatalogKind.VOD,
                    if (seriesKind) XtreamApi::parseSeries else XtreamApi::parseMovie,
                    100,
                    { row -> row.name.contains(needle, ignoreCase = true) },
                    checkActive,
                )?.items.orEmpty()
            }
        }
    }
}

/*
 * Adapts collectCatalog into a one-argument reader function that the disk cache can call with an
 * open JSON reader.
 */
package com.brabevex.player

import kotlin.coroutines.CoroutineContext

/**
 * Reads one catalog for a title search: the per-entry parser, the filter that lets
 * only matching titles through, a limit of 2000 entries, and a cancellation check.
 */
internal class TitleCatalogReader(
    private val parser: (android.util.JsonReader) -> MediaItemX?,
    private val accept: (MediaItemX) -> Boolean,
    private val job: CoroutineContext,
) :
    (android.util.JsonReader) -> XtreamListResult<MediaItemX> {
    /**
     * Each call builds a new check bound to the same job, and the limit stays 2000 for every read.
     */
    override fun invoke(reader: android.util.JsonReader) = XtreamApi.collectCatalog(
        reader, parser, XtreamApi.MATCH_LIMIT, accept, TitleSearchJobCheck(job),
    )
}

/*
 * Passes the disk cache a TitleCatalogReader built from the parser, filter and job, then unwraps
 * the result into a plain list.
 */
package com.brabevex.player

import java.io.File
import kotlin.coroutines.CoroutineContext

/**
 * Reads one catalog for a title search from the disk cache. A missing or unreadable
 * cache yields an empty list.
 */
internal class TitleCatalogLoader(
    private val file: File,
    private val parser: (android.util.JsonReader) -> MediaItemX?,
    private val accept: (MediaItemX) -> Boolean,
    private val job: CoroutineContext,
) {
    suspend fun load(): List<MediaItemX> =
        CatalogDiskCache.read(file, TitleCatalogReader(parser, accept, job))?.items.orEmpty()
}

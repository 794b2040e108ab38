/*
 * Bundles a parser, row limit, accept filter and activity check, and forwards each JsonReader with
 * them to XtreamApi.collectCatalog.
 */
package com.brabevex.player

import android.util.JsonReader

internal class CachedCatalogCollector(
    private val parser: (JsonReader) -> Any?,
    private val limit: Int,
    private val accept: (Any?) -> Boolean,
    private val checkActive: () -> Unit
) : (JsonReader) -> XtreamListResult<Any?> {
    override fun invoke(reader: JsonReader): XtreamListResult<Any?> =
        XtreamApi.collectCatalog(reader, parser, limit, accept, checkActive)
}

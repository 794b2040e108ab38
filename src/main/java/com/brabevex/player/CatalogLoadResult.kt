/*
 * Holds the items from a catalog load, whether it succeeded, and per-kind search counts, which are
 * empty by default.
 */
package com.brabevex.player

import kotlin.collections.emptyMap

internal data class CatalogLoadResult(
    val items: List<MediaItemX>,
    val successful: Boolean,
    val searchCounts: Map<MediaKind, Int> = emptyMap(),
)

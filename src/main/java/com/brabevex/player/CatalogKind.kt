/*
 * Lists the catalog kinds, each with its action used in cache file names, a live flag for
 * freshness checks, and its own mutex.
 */
package com.brabevex.player

import kotlinx.coroutines.sync.Mutex

internal enum class CatalogKind(val action: String, val live: Boolean = false) {
    VOD("get_vod_streams"),
    SERIES("get_series"),
    LIVE("get_live_streams", true),
    VOD_CATEGORIES("get_vod_categories"),
    SERIES_CATEGORIES("get_series_categories"),
    LIVE_CATEGORIES("get_live_categories", true),
    ;

    val lock = Mutex()
}

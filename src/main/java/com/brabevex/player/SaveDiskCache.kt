/*
 * Writes both kinds' snapshots for one account and scope, passing along the previous entry from
 * the earlier disk read.
 */
package com.brabevex.player

/** Persists the movie and series snapshots to the disk cache. */
internal fun HomeActivity.saveDiskCache(
    accountKey: String,
    scope: String,
    movieSnapshot: HomeSnapshot?,
    seriesSnapshot: HomeSnapshot?,
    diskRead: HomeDiskCache.Read,
) {
    HomeDiskCache.save(
        this,
        accountKey,
        scope,
        movieSnapshot,
        seriesSnapshot,
        diskRead.previous,
    )
}

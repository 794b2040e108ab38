/*
 * Builds a personal recommendation row for the home screen from non-live watch history and
 * favorites, keyed as KIND:id. Seeds already present in the loaded movie and series rails are
 * dropped before HomeSeedCache.lookup adds candidates. HomeRecommendations.pick then ranks
 * everything through the content guard. The row is applied only if this is still the newest
 * request and the same profile scope is bound in home mode.
 */
package com.brabevex.player

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun HomeActivity.updateRecommendations(
    version: Int,
    scopeKey: String,
    movies: HomeSnapshot?,
    series: HomeSnapshot?,
    request: CatalogRequest,
    server: String
) {
    val guard = ContentGuard.current(this)
    val recommendations = withContext(
        Dispatchers.IO
    ) {
        val watched = WatchHistory.recent(this@updateRecommendations)
            .filter {
                it.kind != MediaKind.LIVE
            }
            .map {
                // Episodes of one series collapse to a single seed, such as SERIES:42 from
                // seriesId, and fall back to the item id when seriesId is blank.
                val id = if (
                    it.kind == MediaKind.SERIES
                ) {
                    it.seriesId?.takeIf(
                        String::isNotBlank
                    ) ?: it.id
                } else it.id
                "${it.kind.name}:$id"
            }
        val favorites = Favorites
            .ids(this@updateRecommendations)
            .filterNot {
                it.startsWith("LIVE:")
            }
            .toSet()
        if (
            watched.isEmpty() &&
            favorites.isEmpty()
        ) return@withContext emptyList<MediaItemX>()
        val loaded = listOfNotNull(
            movies,
            series
        ).flatMap { snapshot ->
            snapshot.rails
                .filter {
                    // Only rails with real category ids feed candidates; blank or "__"-prefixed
                    // ids are left out.
                    it.categoryId
                        .isNotBlank() &&
                        !it.categoryId
                            .startsWith("__")
                }
                .flatMap(Rail::items)
        }
        // Seeds not already covered by the loaded rails.
        val seeds = (
            watched + favorites
        ).toMutableSet().apply {
            loaded.forEach {
                remove(
                    HomeRecommendations
                        .key(it)
                )
            }
        }
        HomeRecommendations.pick(
            loaded +
                HomeSeedCache.lookup(
                    request,
                    server,
                    seeds
                ),
            watched,
            favorites,
            guard::allows
        )
    }
    // version and scopeKey drop results overtaken by a newer refresh or a profile switch. An empty
    // list keeps any existing row.
    if (
        coroutineContext.isActive &&
        version == recVersion &&
        ownsHome() &&
        scopeKey == boundScope &&
        server == Session.server &&
        contentMode == "home" &&
        recommendations.isNotEmpty()
    ) {
        personalRow = Rail(
            getString(
                R.string
                    .home_member_recommendations
            ),
            recommendations,
            "__because"
        )
        visibleSnapshot
            ?.takeIf {
                it.mode == "home" &&
                    it.scope ==
                        scopeKey
            }
            ?.snapshot
            ?.let(::showSnapshot)
    }
}

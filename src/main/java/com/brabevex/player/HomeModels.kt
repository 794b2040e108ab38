/*
 * The home screen's content: rails of items, a snapshot of rails plus the featured item for one
 * mode, the movie and series snapshots kept together in the caches, and the raw catalog lists a
 * snapshot is built from.
 */
package com.brabevex.player

/** A titled row; categoryId is blank for rows that open no category, total counts the whole category. */
data class Rail(
    val title: String,
    val items: List<MediaItemX>,
    val categoryId: String = "",
    val total: Int = items.size,
)

data class HomeSnapshot(val rails: List<Rail>, val featured: MediaItemX?)

data class HomeCacheBundle(val movies: HomeSnapshot?, val series: HomeSnapshot?) {
    val isEmpty: Boolean get() = movies == null && series == null
}

data class HomeCatalogPayload(
    val movies: List<MediaItemX>,
    val series: List<MediaItemX>,
    val movieCategories: List<Category>,
    val seriesCategories: List<Category>,
)

/*
 * Drops items in blocked categories, except in favorites mode, and any item the guard rejects,
 * keeping the input order.
 */
package com.brabevex.player

internal fun CatalogActivity.filterLoadedItems(
    items: List<MediaItemX>,
    blockedCategoryIds: HashSet<String>,
    guard: ContentGuard.Filter
): List<MediaItemX> {
    val out = ArrayList<MediaItemX>()
    for (item in items) {
        if (mode != "favorites" && item.categoryId in blockedCategoryIds) continue
        if (!guard.allows(item)) continue
        out.add(item)
    }
    return out
}

/*
 * Returns the source items that pass categoryMatches and, when needle is non-empty, contain it in
 * their name ignoring case, keeping source order.
 */
package com.brabevex.player

fun CatalogActivity.filterByCategoryAndName(
    source: List<MediaItemX>,
    category: String,
    needle: String
): List<MediaItemX> {
    val out = ArrayList<MediaItemX>()
    for (item in source) {
        if (!categoryMatches(item, category)) continue
        if (needle.isNotEmpty() && !item.name.contains(needle, ignoreCase = true)) continue
        out.add(item)
    }
    return out
}

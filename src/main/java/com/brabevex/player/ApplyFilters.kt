/*
 * Waits out an optional debounce, then rebuilds the shown list and the grid. Outside search mode
 * it filters the loaded items off the main thread. In search mode it queries each matching media
 * kind and drops results from hidden categories, adult names and items the guard rejects.
 * Afterwards it returns focus to the search box or the categories if either held it, and updates
 * the count and the empty view.
 */
package com.brabevex.player

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun CatalogActivity.applyFilters(
    debounceMs: Long,
    category: String,
    needle: String
) {
    // A zero or negative debounce applies the filters at once.
    if (debounceMs > 0L) delay(debounceMs)
    val filtered = if (mode != "search") {
        withContext(Dispatchers.Default) {
            filterByCategoryAndName(all, category, needle)
        }
    } else {
        // With no search request or base there is nothing to query, so the shown list stays
        // unchanged.
        val request = searchRequest ?: return
        val searchBase = searchBase ?: return
        val hidesAdult = ContentGuard.hidesAdult(this@applyFilters)
        val guard = ContentGuard.current(this@applyFilters)
        val found = ArrayList<MediaItemX>()
        // Only kinds matching the selected pseudo-category and having search hits are queried.
        for ((kind, marker) in listOf(
            MediaKind.LIVE to "__kind_live",
            MediaKind.MOVIE to "__kind_movie",
            MediaKind.SERIES to "__kind_series"
        )) {
            // An empty category queries all three kinds, while a marker queries only its own kind.
            if (category.isEmpty() || category == marker) {
                if ((searchCounts[kind] ?: 0) > 0) {
                    val hiddenInSection = CategoryPrefs.hiddenIds(this@applyFilters, prefsKind(kind))
                    // searchCatalog reads the movie or series catalog, so channels come from the
                    // live catalog.
                    found += (if (kind == MediaKind.LIVE) CatalogSearchCoroutine(kind, request, searchBase, needle)()
                        else XtreamApi.searchCatalog(request, searchBase, kind, needle))
                        .filter { it.categoryId !in hiddenInSection }
                        .filter { !hidesAdult || !ParentalControl.isAdultName(it.name) }
                        .filter { guard.allows(it) }
                }
            }
        }
        found
    }
    // Focus is read before the grid is rebound, so it can be restored afterwards.
    val focusedInSearch = b.search.hasFocus()
    val focusedInCategories = b.categories.hasFocus()
    shown.clear()
    shown.addAll(filtered)
    grid.notifyDataSetChanged()
    when {
        focusedInSearch -> b.search.post { if (!b.search.hasFocus()) b.search.requestFocus() }
        focusedInCategories -> keepCategoryFocused()
        // The tmdbFocused flag means the first card is focused automatically only once.
        mode == "tmdb" && !tmdbFocused && filtered.isNotEmpty() -> {
            tmdbFocused = true
            focusFirstCard(0)
        }
    }
    b.count.text = getString(R.string.result_count, shown.size)
    b.empty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
}

// Shell: completed by the catalog issue.
package com.brabevex.player

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

class CatalogActivity : LocalizedActivity() {
    internal var mode = ""
    internal val all = ArrayList<MediaItemX>()
    internal val shown = ArrayList<MediaItemX>()
    internal lateinit var grid: RecyclerView.Adapter<*>
    internal var searchRequest: CatalogRequest? = null
    internal var searchBase: String? = null
    internal var searchCounts: Map<MediaKind, Int> = emptyMap()
    internal var tmdbFocused = false
    internal var selectedCategory = ""
    internal var hiddenShown: Set<String> = emptySet()

    internal fun prefsKind(kind: MediaKind): String = ContentGuard.prefsKind(kind)

    internal fun sectionKind(): MediaKind = MediaKind.MOVIE

    internal fun keepCategoryFocused() {}

    internal fun focusFirstCard(position: Int) {}

    internal fun categoryMatches(item: MediaItemX, category: String): Boolean = true

    internal fun load() {}

    internal fun showPageBackdrop(url: String) {}

    internal suspend fun loadItems(
        request: CatalogRequest,
        context: Context,
        user: String,
        pass: String,
        credentials: ServiceCredentials,
        server: String,
        verify: Boolean,
    ): CatalogLoadResult = CatalogLoadResult(emptyList(), false)
}

/*
 * A poster grid for one "mode" extra: movies or series by category, search across kinds, the
 * favorites of every kind, or a TMDB genre, person or collection page matched to the panel's
 * titles. load fetches the mode's items through loadItems, trying a verified alternative server
 * when the panel is unavailable, then rebuilds the category column and runs applyFilters. Movies
 * and series list the panel's categories as CategoryPrefs arranges them; the other modes list one
 * pseudo-category per media kind. A card opens its detail screen, or the player for a channel, and
 * a long press toggles it as a favorite.
 */
package com.brabevex.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import coil.load
import com.brabevex.player.databinding.ActivityCatalogBinding
import com.brabevex.player.ui.ColumnFocusLayoutManager
import com.brabevex.player.ui.FocusEffects
import com.brabevex.player.ui.ResponsiveUi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** Wait after a keystroke before the grid is filtered again, or the search runs. */
private const val TYPING_DEBOUNCE_MS = 300L

/** Discover pages fetched for a genre page. */
private const val GENRE_PAGES = 3

class CatalogActivity : LocalizedActivity() {
    internal lateinit var b: ActivityCatalogBinding
    internal var mode = ""
    /** Every item of the last load that the guard lets through; empty in search mode. */
    internal val all = ArrayList<MediaItemX>()
    /** Backing list of the grid, cleared and refilled in place by applyFilters. */
    internal val shown = ArrayList<MediaItemX>()
    internal lateinit var grid: PosterGridAdapter
    internal var searchRequest: CatalogRequest? = null
    internal var searchBase: String? = null
    internal var searchCounts: Map<MediaKind, Int> = emptyMap()
    internal var tmdbFocused = false
    internal var selectedCategory = ""
    /** Hidden category ids as of the last load; onResume reloads when they change. */
    internal var hiddenShown: Set<String> = emptySet()
    private val categories = ArrayList<Category>()
    private val categoryCounts = HashMap<String, Int>()
    /** The panel's categories of the shown section, from the last movies or series load. */
    private var panelCategories = emptyList<Category>()
    private lateinit var categoryAdapter: CatChipAdapter
    private var loadJob: Job? = null
    private var typingJob: Job? = null
    private var filterJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); b = ActivityCatalogBinding.inflate(layoutInflater); setContentView(b.root)
        ResponsiveUi.compactTopBar(this, b.topNavigation, listOf(b.navCatalog, b.navLive, b.navGuide, b.navMultiview, b.navMovies, b.navSeries, b.navFav, b.navSettings, b.navSearch))
        if (!Session.restore(this)) return goToLogin()
        mode = intent.getStringExtra("mode").orEmpty()
        selectedCategory = intent.getStringExtra("category").orEmpty()
        b.title.text = intent.getStringExtra("categoryName") ?: when (mode) {
            "series" -> getString(R.string.rail_series)
            "search" -> getString(R.string.nav_search)
            "favorites" -> getString(R.string.nav_favorites)
            else -> getString(R.string.rail_movies)
        }
        grid = PosterGridAdapter(shown, b.focusTitle, ::open) { if (mode == "favorites") load() }
        b.list.layoutManager = TvGridLayoutManager(this, if (ResponsiveUi.isCompactTouchDevice(this)) 3 else 6)
        b.list.adapter = grid
        // A pick rebinds the old and the new row, then filters; a long press opens the hide/pin
        // menu, whose change reloads the section.
        categoryAdapter = CatChipAdapter(categories, { selectedCategory }, { categoryCounts[it] ?: 0 }, { focusFirstCard(0) },
            { CategoryMenu.show(this, prefsKind(sectionKind()), it) { refreshHiddenCategories() } }) { id ->
            val old = categories.indexOfFirst { it.id == selectedCategory }
            selectedCategory = id
            if (old >= 0) categoryAdapter.notifyItemChanged(old)
            categories.indexOfFirst { it.id == id }.takeIf { it >= 0 && it != old }?.let(categoryAdapter::notifyItemChanged)
            filter(0L)
        }
        b.categories.layoutManager = ColumnFocusLayoutManager(this)
        b.categories.adapter = categoryAdapter
        // Search mode searches again for the new text; the other modes filter what is loaded.
        b.search.doAfterTextChanged {
            if (mode != "search") return@doAfterTextChanged filter(TYPING_DEBOUNCE_MS)
            typingJob?.cancel(); typingJob = lifecycleScope.launch { delay(TYPING_DEBOUNCE_MS); load() }
        }
        b.navCatalog.setOnClickListener { startActivity(Intent(this, HomeActivity::class.java).putExtra("contentMode", "home").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish() }
        b.navLive.setOnClickListener { startActivity(Intent(this, ChannelsActivity::class.java)) }
        b.navGuide.setOnClickListener { startActivity(ChannelsActivity.guideIntent(this)) }
        b.navMultiview.setOnClickListener { startActivity(Intent(this, MultiviewActivity::class.java)) }
        b.navMovies.setOnClickListener { openCatalog("movies") }; b.navSeries.setOnClickListener { openCatalog("series") }
        b.navFav.setOnClickListener { openCatalog("favorites") }; b.navSearch.setOnClickListener { openCatalog("search") }
        b.navSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        listOf(b.navCatalog, b.navLive, b.navGuide, b.navMultiview, b.navMovies, b.navSeries, b.navFav, b.navSettings, b.navSearch).forEach { FocusEffects.apply(it, 1.03f) }
        when (mode) { "movies" -> b.navMovies; "series" -> b.navSeries; "favorites" -> b.navFav; "search" -> b.navSearch; else -> null }?.isSelected = true
        // A person or collection page shows its picture at once; a genre page waits for its titles.
        loadTmdbBackdrop(intent.getStringExtra("tmdbPhoto") ?: intent.getStringExtra("tmdbImage").orEmpty())
        if (mode == "search") b.search.requestFocus()
        KidsMode.decorateTopBar(this)
        hiddenShown = CategoryPrefs.hiddenIds(this, prefsKind(sectionKind()))
        load()
    }

    override fun onResume() {
        super.onResume()
        // Categories hidden or shown again in Settings reload the section.
        if (CategoryPrefs.hiddenIds(this, prefsKind(sectionKind())) != hiddenShown) refreshHiddenCategories()
    }

    private fun openCatalog(mode: String) = startActivity(Intent(this, CatalogActivity::class.java).putExtra("mode", mode))
    private fun goToLogin() { startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish() }

    /** Movies and series open their detail screens; a channel plays at once. */
    private fun open(item: MediaItemX) {
        if (item.kind != MediaKind.LIVE) return TitleOpener.open(this, item)
        ChannelHistory.record(this, item.id)
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("streamId", item.id).putExtra("name", item.name))
    }

    private fun filter(debounceMs: Long) {
        filterJob?.cancel(); filterJob = lifecycleScope.launch { applyFilters(debounceMs, selectedCategory, b.search.text.toString().trim()) }
    }

    internal fun prefsKind(kind: MediaKind): String = ContentGuard.prefsKind(kind)

    internal fun sectionKind(): MediaKind = if (mode == "series") MediaKind.SERIES else MediaKind.MOVIE

    internal fun keepCategoryFocused() {
        val position = categories.indexOfFirst { it.id == selectedCategory }.coerceAtLeast(0)
        b.categories.post { b.categories.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() }
    }

    internal fun focusFirstCard(position: Int) {
        if (position !in shown.indices) return
        b.list.scrollToPosition(position)
        b.list.post { b.list.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() }
    }

    /** "" matches all, a kind marker such as "__kind_movie" its kind, any other id its category. */
    internal fun categoryMatches(item: MediaItemX, category: String): Boolean =
        category.isEmpty() || category == kindMarker(item.kind) || item.categoryId == category

    private fun kindMarker(kind: MediaKind) = "__kind_" + kind.name.lowercase()

    internal fun load() {
        loadJob?.cancel()
        b.empty.setText(R.string.player_loading); b.empty.visibility = View.VISIBLE
        loadJob = lifecycleScope.launch {
            val snapshot = Session.snapshot(); val request = CatalogRequest(applicationContext, snapshot.profileId)
            var server = snapshot.server
            var result = loadItems(request, this@CatalogActivity, snapshot.user, snapshot.pass, snapshot, server, false)
            // A failed load from an unavailable server tries a verified alternative of the same
            // service, keeping the items loaded while verifying it.
            if (!result.successful && !PanelGuard.isBlocked(server) && ServerConfig.activeUnavailable(server, snapshot.user, snapshot.pass)) {
                val profile = ServiceProfiles.all(this@CatalogActivity).firstOrNull { it.id == snapshot.profileId }
                val verified = Ref.ObjectRef<CatalogLoadResult?>()
                val alternate = if (profile == null) null else ServerConfig.findVerifiedAlternative(this@CatalogActivity, snapshot.user, snapshot.pass, profile.serviceType, server) {
                    alternativeLoadSucceeds(request, snapshot.user, snapshot.pass, snapshot, verified, it)
                }
                val found = verified.element
                if (alternate != null && found != null) { server = alternate; ServiceProfiles.updateServer(this@CatalogActivity, snapshot.profileId, alternate); result = found }
            }
            // Results of a profile switched during the calls are dropped.
            if (Session.profileId != snapshot.profileId) return@launch
            searchRequest = request; searchBase = server; searchCounts = result.searchCounts
            all.clear(); all.addAll(result.items)
            hiddenShown = CategoryPrefs.hiddenIds(this@CatalogActivity, prefsKind(sectionKind()))
            rebuildCategories()
            b.empty.setText(R.string.catalog_empty)
            applyFilters(0L, selectedCategory, b.search.text.toString().trim())
        }
    }

    /** "All" first, then the section's categories with items, or one entry per kind with items. */
    private fun rebuildCategories() {
        categoryCounts.clear(); categories.clear()
        if (mode == "movies" || mode == "series") {
            categoryCounts.putAll(all.groupingBy { it.categoryId }.eachCount())
            categoryCounts[""] = all.size
            categories += Category("", getString(R.string.catalog_all))
            categories += CategoryPrefs.arrange(this, prefsKind(sectionKind()), panelCategories.filter { it.id in categoryCounts && !ContentGuard.blocksCategoryName(this, it.name) })
        } else {
            val counts = if (mode == "search") searchCounts else all.groupingBy { it.kind }.eachCount()
            MediaKind.values().forEach { kind -> (counts[kind] ?: 0).takeIf { it > 0 }?.let { categoryCounts[kindMarker(kind)] = it } }
            categoryCounts[""] = counts.values.sum()
            categories += Category("", getString(R.string.catalog_all))
            categories += listOf(MediaKind.LIVE to R.string.nav_live, MediaKind.MOVIE to R.string.rail_movies, MediaKind.SERIES to R.string.rail_series)
                .filter { kindMarker(it.first) in categoryCounts }.map { Category(kindMarker(it.first), getString(it.second)) }
        }
        if (categories.none { it.id == selectedCategory }) selectedCategory = ""
        categoryAdapter.notifyDataSetChanged()
    }

    internal fun showPageBackdrop(url: String) {
        if (url.isBlank()) return
        b.backdrop.load(url) { size(if (PerformanceProfile.isLowResource()) 960 else 1280, if (PerformanceProfile.isLowResource()) 540 else 720) }
    }

    /**
     * Loads the mode's items from server. verify marks a candidate server: its lists are read
     * from the network, not from an earlier disk copy. Search mode keeps the catalogs on disk and
     * counts, per kind, the cached titles that match the search text and pass the guard.
     */
    internal suspend fun loadItems(
        request: CatalogRequest,
        context: Context,
        user: String,
        pass: String,
        credentials: ServiceCredentials,
        server: String,
        verify: Boolean,
    ): CatalogLoadResult {
        val read = if (verify) request.copy(force = true) else request
        return when (mode) {
            "movies", "series" -> {
                val series = mode == "series"
                val cats = if (series) XtreamApi.seriesCategoriesResult(server, user, pass, read) else XtreamApi.vodCategoriesResult(server, user, pass, read)
                val list = if (series) XtreamApi.seriesResult(server, user, pass, read) else XtreamApi.moviesResult(server, user, pass, read)
                if (!list.successful) return CatalogLoadResult(emptyList(), false)
                ContentGuard.remember(context, sectionKind(), cats.items); panelCategories = cats.items
                // Hidden categories and those whose names the parental or kids rules block.
                val blocked = HashSet(CategoryPrefs.hiddenIds(context, prefsKind(sectionKind())))
                cats.items.filter { ContentGuard.blocksCategoryName(context, it.name) }.mapTo(blocked) { it.id }
                CatalogLoadResult(filterLoadedItems(list.items, blocked, ContentGuard.current(context)), true)
            }
            "favorites" -> {
                val movies = XtreamApi.moviesResult(server, user, pass, read)
                val series = XtreamApi.seriesResult(server, user, pass, read)
                val live = XtreamApi.channelsResult(server, user, pass, read)
                val items = movies.items + series.items + live.items.map { MediaItemX(it.id, it.name, it.logo, it.categoryId, MediaKind.LIVE) }
                CatalogLoadResult(filterLoadedItems(Favorites.filter(context, items), hashSetOf(), ContentGuard.current(context)), movies.successful || series.successful || live.successful)
            }
            "search" -> {
                // One row each is enough: a missing or stale catalog is downloaded and written
                // whole, a fresh one is left as it is.
                val ready = listOf(XtreamApi.moviesResult(server, user, pass, read, 1), XtreamApi.seriesResult(server, user, pass, read, 1), XtreamApi.channelsResult(server, user, pass, read, 1))
                val needle = b.search.text.toString().trim(); val guard = ContentGuard.current(context)
                val counts = if (needle.isEmpty()) emptyMap() else coroutineScope {
                    MediaKind.values().associateWith { async { CatalogSearchCoroutine(it, request, server, needle)().count(guard::allows) } }
                        .mapValues { it.value.await() }
                }
                CatalogLoadResult(emptyList(), ready.any { it.successful }, counts)
            }
            "tmdb" -> CatalogLoadResult(tmdbItems(context), true)
            else -> CatalogLoadResult(emptyList(), true)
        }
    }

    /** The page's TMDB titles that the panel holds, in TMDB's order. */
    private suspend fun tmdbItems(context: Context): List<MediaItemX> {
        val id = intent.getIntExtra("tmdbId", 0)
        return when (intent.getStringExtra("tmdbType")) {
            "genre" -> {
                val trends = Tmdb.discover(intent.getStringExtra("tmdbFilter").orEmpty(), GENRE_PAGES)
                TmdbMatch.owned(context, trends, MediaKind.MOVIE, trends.size).also { items -> items.firstOrNull()?.let { loadTmdbBackdrop(it.backdrop) } }
            }
            "person" -> {
                val credits = tmdbPersonCredits(id)
                TmdbMatch.owned(context, credits.filter { !it.isSeries }, MediaKind.MOVIE, credits.size) +
                    TmdbMatch.owned(context, credits.filter { it.isSeries }, MediaKind.SERIES, credits.size)
            }
            "collection" -> {
                val collection = Tmdb.collection(id) ?: return emptyList()
                if (intent.getStringExtra("tmdbImage").isNullOrBlank()) loadTmdbBackdrop(collection.backdrop)
                TmdbMatch.owned(context, collection.parts, MediaKind.MOVIE, collection.parts.size)
            }
            else -> emptyList()
        }
    }
}

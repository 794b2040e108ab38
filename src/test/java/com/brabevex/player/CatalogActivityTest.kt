/*
 * Starts CatalogActivity the way its callers do, with a mode extra plus category, search or TMDB
 * extras. Each test checks which items the screen shows, the chip labels, the counts, and the
 * activity a click or long press leads to. Results reach the screen through the main looper, so
 * the helpers sleep and idle it in turns. Views are read only after the lists have been measured
 * and laid out by hand.
 */
package com.brabevex.player

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The catalog screen against the stub panel and TMDB, started with its callers' intents. */
@RunWith(RobolectricTestRunner::class)
class CatalogActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        // Each test starts as a fresh process would, with the panel's request window empty.
        PanelGuard.reset()
        assertTrue(Session.save(app, "demo", "demo2024", "http://tv.streamhost.example"))
    }

    /**
     * Checks the condition first, then sleeps 20 ms and runs 50 ms of main-looper time in each
     * round; after 30 s the assertion fails with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Starts the screen and waits until its first load has been filtered into the grid. */
    private fun start(intent: Intent): CatalogActivity {
        // setClass lets callers pass only extras; setup runs the activity through create, start
        // and resume.
        val activity = Robolectric.buildActivity(CatalogActivity::class.java, intent.setClass(app, CatalogActivity::class.java)).setup().get()
        // The count text stays empty until the first load has been filtered, so it marks the grid
        // as ready.
        waitFor { activity.b.count.text.isNotEmpty() }
        return activity
    }

    private fun catalog(mode: String) = Intent().putExtra("mode", mode)
    private fun CatalogActivity.ids() = shown.map { it.id }
    private fun CatalogActivity.categoryLabels(): List<String> {
        // Nothing lays the list out here, so no chip has a holder before this call; a chip beyond
        // 2000 px has none after it, and the cast fails.
        b.categories.measure(0, 0); b.categories.layout(0, 0, 240, 2000)
        return (0 until b.categories.adapter!!.itemCount).map { (b.categories.findViewHolderForAdapterPosition(it) as CatChipAdapter.VH).chip.text.toString() }
    }
    private fun CatalogActivity.card(position: Int): View {
        // The same applies to the cards at 1200 by 4000: a position beyond that area has no
        // holder, and the !! throws.
        b.list.measure(0, 0); b.list.layout(0, 0, 1200, 4000)
        return b.list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun moviesOfOneCategoryOpenTheirPageAndLongPressFavors() {
        val activity = start(catalog("movies").putExtra("category", "21").putExtra("categoryName", "Acción"))
        assertEquals(listOf("203", "204"), activity.ids())
        assertEquals("Acción", activity.b.title.text.toString())
        assertEquals("2 results", activity.b.count.text.toString())
        // A card's title drops the language group and keeps the year.
        assertEquals("Persecución en Lisboa (2022)", activity.card(1).findViewById<TextView>(R.id.posterLabel).text.toString())
        activity.card(0).performClick()
        // The click only records the start; nextStartedActivity hands back that intent so its
        // class and extras can be checked.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, opened.component!!.className)
        assertEquals("203", opened.getStringExtra("id"))
        activity.card(1).performLongClick()
        // A long press on a card that is not yet a favorite adds it.
        assertTrue(Favorites.has(app, activity.shown[1]))
    }

    @Test
    fun seriesOpenTheirEpisodes() {
        val activity = start(catalog("series"))
        assertEquals(listOf("301", "302", "303"), activity.ids())
        activity.card(1).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(EpisodesActivity::class.java.name, opened.component!!.className)
        assertEquals("302", opened.getStringExtra("seriesId"))
    }

    @Test
    fun searchCountsEveryKindAndPlaysAFoundChannel() {
        val activity = start(catalog("search"))
        assertEquals(View.VISIBLE, activity.b.empty.visibility)
        activity.b.search.setText("noche")
        waitFor { activity.shown.size == 3 }
        // With this query each kind has one match, and the chips become All followed by one chip
        // per kind; chip 1, Live TV, then narrows the grid to the channel.
        assertEquals(mapOf(MediaKind.LIVE to 1, MediaKind.MOVIE to 1, MediaKind.SERIES to 1), activity.searchCounts)
        assertEquals(listOf("All", "Live TV", "Movies", "Series"), activity.categoryLabels())
        activity.b.categories.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor { activity.shown.size == 1 }
        assertEquals(MediaKind.LIVE to "105", activity.shown[0].kind to activity.shown[0].id)
        activity.card(0).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, opened.component!!.className)
        // A channel card starts the player with its id as streamId, where movie and series cards
        // pass id and seriesId.
        assertEquals("105", opened.getStringExtra("streamId"))
    }

    @Test
    fun favoritesListEveryKindAndDropAnUnfavoredCard() {
        Favorites.toggle(app, MediaItemX("202", "", "", "", MediaKind.MOVIE))
        Favorites.toggle(app, MediaItemX("101", "", "", "", MediaKind.LIVE))
        val activity = start(catalog("favorites"))
        assertEquals(setOf("202", "101"), activity.ids().toSet())
        // In favorites mode a long press removes the favorite and its card leaves the grid, so one
        // of the two stays.
        activity.card(0).performLongClick()
        waitFor { activity.shown.size == 1 }
    }

    @Test
    fun tmdbPagesShowTheOwnedTitles() {
        val pages = listOf(
            catalog("tmdb").putExtra("tmdbType", "collection").putExtra("tmdbId", 950001).putExtra("categoryName", "El Faro del Norte").putExtra("tmdbImage", "") to listOf("201", "202"),
            catalog("tmdb").putExtra("tmdbType", "genre").putExtra("tmdbFilter", "with_genres=16").putExtra("categoryName", "Animación") to listOf("206", "205"),
            catalog("tmdb").putExtra("tmdbType", "person").putExtra("tmdbId", 960001).putExtra("categoryName", "Lucía Ferrer") to listOf("201", "202", "301"),
        )
        // The tmdbType is the assertion message, so a failure names the page; each expected list
        // is checked in order.
        for ((intent, ids) in pages) assertEquals(intent.getStringExtra("tmdbType"), ids, start(intent).ids())
    }

    @Test
    fun hiddenCategoriesLeaveAndPinnedOnesLeadTheSection() {
        CategoryPrefs.hide(app, "movie", "21", "Acción")
        CategoryPrefs.togglePin(app, "movie", "22")
        val activity = start(catalog("movies"))
        assertTrue(activity.shown.none { it.categoryId == "21" })
        // Hiding removes the category from both the items and the chips; the pinned category comes
        // first after All.
        assertEquals(listOf("All", "Infantil", "Estrenos", "XXX Adultos"), activity.categoryLabels())
    }

    @Test
    fun parentalControlAndKidsModeFilterEveryMode() {
        ParentalControl.setPin(app, "1234")
        // Setting a PIN alone turns the filter on: item 207 leaves the movie grid, and search
        // finds nothing of any kind and shows the empty text.
        assertTrue(start(catalog("movies")).shown.none { it.id == "207" })
        val search = start(catalog("search"))
        search.b.search.setText("noche")
        waitFor { search.searchCounts.isNotEmpty() }
        assertEquals(0, search.searchCounts.values.sum())
        assertEquals(View.VISIBLE, search.b.empty.visibility)
        // Kids mode is set up inside a verified-PIN call; once it is entered, the movie grid keeps
        // just two items.
        KidsMode.withVerifiedPin(app, "1234", Session.profileId) { KidsMode.setUp(app, true) }
        KidsMode.enter(app)
        assertTrue(KidsMode.isActive(app))
        assertEquals(listOf("205", "206"), start(catalog("movies")).ids())
    }
}

package com.brabevex.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 4 and 5: Home as the app starts it (signed in, profile chosen) against the stub panel and TMDB. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signedInWithTheProfileChosen() {
        // A fresh process: empty panel window and caches.
        PanelGuard.reset()
        HomeMemoryCache.clear()
        LiveChannelCache.clearMemory()
        signIn("demo", "demo2024", "http://tv.streamhost.example")
    }

    private fun signIn(user: String, pass: String, server: String) {
        assertTrue(Session.save(app, user, pass, server))
        ProfilePickerActivity.markChosen()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 90_000 // the panel guard holds a burst past 7 requests for up to 30 s
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            AppHost.settle(100)
        }
    }

    private fun HomeActivity.titles() = rails.map { it.title }
    private fun HomeActivity.rail(title: String) = rails.indexOfFirst { it.title == title }
    private fun HomeActivity.card(title: String, position: Int = 0): View {
        binding.rails.measure(0, 0); binding.rails.layout(0, 0, 1920, 8000)
        val row = (binding.rails.findViewHolderForAdapterPosition(rail(title)) as RailsAdapter.VH).row
        row.measure(0, 0); row.layout(0, 0, 4000, 600)
        return row.findViewHolderForAdapterPosition(position)!!.itemView
    }
    private fun opened(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun dashboardShowsItsRailsAndTheHeroAndOpensEachCard() {
        Favorites.toggle(app, MediaItemX("201", "El Faro del Norte (2021)", "", "20", MediaKind.MOVIE))
        WatchHistory.record(app, MediaKind.MOVIE, "201", "El Faro del Norte", "")
        PlaybackProgress.save(app, MediaKind.MOVIE, "203", 600_000, 6_000_000, "Operación Relámpago", ext = "mp4")
        // The live list, once opened, leaves its channels for the "live now" rail.
        AppHost.start(Intent(app, ChannelsActivity::class.java))
        waitFor { LiveChannelCache.current(Session.profileId, Session.server) != null }
        PanelGuard.reset() // the live list's burst of panel requests is over by the time Home starts

        val home = AppHost.start() as HomeActivity
        waitFor { home.rail("Genres") >= 0 && home.rail("Recommended for you") >= 0 }
        assertEquals(
            listOf("Continue watching", "My favorites", "Recommended for you", "Live now", "Top 10 movies",
                "Recently added movies", "Recently added series", "Sagas", "Genres"),
            home.titles(),
        )
        // Top 10 follows TMDB's trending order, matched to the panel by title.
        assertEquals(listOf("203", "206", "201", "205", "202", "208"), home.rails[home.rail("Top 10 movies")].items.map { it.id })
        assertEquals(listOf("202", "208"), home.rails[home.rail("Recommended for you")].items.map { it.id })
        assertEquals(listOf("101", "102", "103", "104", "105"), home.rails[home.rail("Live now")].items.map { it.id })
        // Continue watching paints the saved progress: 10 minutes of 100.
        val resume = home.card("Continue watching")
        assertEquals(View.VISIBLE, resume.findViewById<View>(R.id.posterProgressBox).visibility)
        assertEquals(10, resume.findViewById<android.widget.ProgressBar>(R.id.posterProgress).progress)

        // A focused card fills the hero preview with its TMDB details.
        assertEquals(app.getString(R.string.home_brand_title), home.binding.heroTitle.text.toString())
        home.card("Top 10 movies").requestFocus()
        waitFor { home.binding.heroTitle.text.toString() == "Operación Relámpago" }
        assertEquals("Un equipo de élite tiene una noche para recuperar un disco robado.", home.binding.heroPlot.text.toString())
        // Up from the first rail goes back to the current mode's tab.
        home.card("Continue watching").apply { requestFocus() }.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_UP))
        assertTrue(home.binding.navCatalog.isFocused)

        home.card("Live now", 2).performClick()
        opened().let { assertEquals(PlayerActivity::class.java.name, it.component!!.className); assertEquals("103", it.getStringExtra("streamId")) }
        home.card("My favorites").performClick()
        opened().let { assertEquals(MovieDetailActivity::class.java.name, it.component!!.className); assertEquals("201", it.getStringExtra("id")) }
        home.card("Recently added series").performClick()
        opened().let { assertEquals(EpisodesActivity::class.java.name, it.component!!.className); assertEquals("301", it.getStringExtra("seriesId")) }
        home.card("Sagas").performClick()
        opened().let { assertEquals("collection", it.getStringExtra("tmdbType")); assertEquals(9485, it.getIntExtra("tmdbId", 0)) }
        home.card("Genres").performClick()
        opened().let { assertEquals(CatalogActivity::class.java.name, it.component!!.className); assertEquals("with_genres=28", it.getStringExtra("tmdbFilter")) }
    }

    @Test
    fun moviesAndSeriesModesRefreshAndBack() {
        val home = AppHost.start(Intent(app, HomeActivity::class.java).putExtra(HomeActivity.CONTENT_MODE, HomeActivity.MODE_MOVIES)) as HomeActivity
        waitFor { home.rail("XXX Adultos") >= 0 && home.loadJob?.isActive != true }
        assertEquals(listOf("Top 10 movies", "Estrenos", "Acción", "Infantil", "XXX Adultos"), home.titles())
        assertTrue(home.binding.navMovies.isSelected)
        assertEquals("Operación Relámpago", home.binding.heroTitle.text.toString())
        assertEquals(View.VISIBLE, home.binding.heroPlay.visibility)
        home.openSeeAll(home.rails[home.rail("Acción")])
        opened().let { assertEquals(CatalogActivity::class.java.name, it.component!!.className); assertEquals("21", it.getStringExtra("category")) }

        // Back leaves a mode for the dashboard, built from the same rows without a new load.
        home.onBackPressedDispatcher.onBackPressed()
        assertEquals(HomeActivity.MODE_HOME, home.contentMode)
        assertTrue(home.titles().containsAll(listOf("Top 10 movies", "Recently added movies", "Recently added series")))
        // Another screen asks the running Home for series.
        home.startActivity(Intent(home, HomeActivity::class.java).putExtra(HomeActivity.CONTENT_MODE, HomeActivity.MODE_SERIES).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        AppHost.settle()
        assertEquals(listOf("Top 10 series", "Series Drama", "Series Kids", "Adultos +18"), home.titles())

        // Settings' forceRefresh and the refresh button both load the catalog from the panel again.
        var synced = ServiceProfiles.active(app)!!.lastSyncAt
        PanelGuard.reset()
        home.startActivity(Intent(home, HomeActivity::class.java).putExtra(HomeActivity.FORCE_REFRESH, true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        waitFor { ServiceProfiles.active(app)!!.lastSyncAt > synced }
        assertEquals(HomeActivity.MODE_HOME, home.contentMode)
        assertFalse(home.intent.hasExtra(HomeActivity.FORCE_REFRESH))
        synced = ServiceProfiles.active(app)!!.lastSyncAt
        PanelGuard.reset()
        home.binding.navRefresh.performClick()
        waitFor { ServiceProfiles.active(app)!!.lastSyncAt > synced && home.rail("Recently added series") >= 0 }

        // On the dashboard the first Back only warns; the second, right after, leaves the app.
        home.onBackPressedDispatcher.onBackPressed()
        assertEquals(app.getString(R.string.back_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        home.onBackPressedDispatcher.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun failingServerRecoversThroughTheOtherAndLaterLaunchesRepaintFromTheCache() {
        // The saved server is no panel: the app config's other server takes over and keeps the account.
        signIn("demo", "demo2024", "http://stream.example")
        var home = AppHost.start() as HomeActivity
        waitFor { home.rail("Recently added series") >= 0 }
        assertEquals("http://tv.streamhost.example", Session.server)
        assertEquals("http://tv.streamhost.example", ServiceProfiles.active(app)?.serverUrl)

        // Later launches repaint with the panel refused: from memory, then (a new process) from disk.
        PanelGuard.markBlocked("http://tv.streamhost.example", "test")
        home.finish()
        home = AppHost.start() as HomeActivity
        assertTrue(home.rail("Recently added series") >= 0)
        HomeMemoryCache.clear()
        home.finish()
        home = AppHost.start() as HomeActivity
        waitFor { home.rail("Recently added series") >= 0 }
        assertEquals(View.GONE, home.binding.empty.visibility)
    }

    @Test
    fun withoutAWorkingServerTheMessageSaysWhyAndActs() {
        // An expired account: the message leads back to the login.
        signIn("vencido", "vencido2023", "http://tv.streamhost.example")
        var home = AppHost.start() as HomeActivity
        waitFor { home.binding.empty.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.session_expired), home.binding.empty.text.toString())
        home.binding.empty.performClick()
        assertEquals(LoginActivity::class.java.name, opened().component!!.className)

        // A panel that is down for this account on every server: busy, and the message retries.
        PanelGuard.reset()
        signIn("caido", "caido2024", "http://tv.streamhost.example")
        home = AppHost.start() as HomeActivity
        waitFor { home.binding.empty.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.panel_busy), home.binding.empty.text.toString())
        PanelGuard.reset()
        home.binding.empty.performClick()
        assertEquals(View.VISIBLE, home.binding.syncOverlay.visibility)
        waitFor { home.binding.empty.visibility == View.VISIBLE }
    }

    @Test
    fun snapshotsTakeTrendingByTitleLeaveBlockedCategoriesOutAndCountForSeeAll() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).create().get()
        CategoryPrefs.hide(app, "movie", "9", "Oculta")
        val content = listOf(
            MediaItemX("1", "La Casa (2020)", "", "5", MediaKind.MOVIE, year = "2020"),
            MediaItemX("2", "Otra", "http://a/2.png", "5", MediaKind.MOVIE, plot = "trama"),
            MediaItemX("3", "Fuera", "http://a/3.png", "9", MediaKind.MOVIE, plot = "oculta"),
            MediaItemX("4", "Sin categoría", "", "77", MediaKind.MOVIE),
        ) + (10..30).map { MediaItemX("$it", "Relleno $it", "", "6", MediaKind.MOVIE) }
        val trend = listOf(
            Trend("Nada", "Nothing", "", "", "", "", "", false),
            Trend("Casa nueva", "La casa", "http://t/p.png", "http://t/b.png", "", "2020", "0.0", false),
            Trend("La Casa", "The House", "", "", "", "", "", true),
        )
        val snapshot = runBlocking {
            home.buildSnapshot(content, listOf(Category("5", "Cinco"), Category("6", "Seis"), Category("9", "Oculta")), trend, false)
        }
        // The movie trend matches by its original title and lends its title, poster and backdrop.
        val trending = snapshot.rails.first()
        assertEquals(app.getString(R.string.rail_trending), trending.title)
        assertEquals(listOf("Casa nueva" to "http://t/b.png"), trending.items.map { it.name to it.backdrop })
        assertEquals(trending.items.single(), snapshot.featured)
        // Provider order, the hidden category gone, a sample of 21 with the total kept for "see all",
        // and an unlisted category under the generic title.
        assertEquals(listOf("Cinco", "Seis", app.getString(R.string.rail_movies)), snapshot.rails.drop(1).map { it.title })
        assertEquals((if (PerformanceProfile.isLowResource()) 10 else 16) to 21, snapshot.rails[2].items.size to snapshot.rails[2].total)
        assertEquals("77", snapshot.rails[3].categoryId)
    }

    @Test
    fun postersFillByTitleAndKindAndTheRailsKeepTheirFocus() {
        // A fresh process: TMDB has "Ciudad de Cristal" as a series only, so the movie lookup finds no poster.
        synchronized(Tmdb.cache) { Tmdb.cache.clear() }
        runBlocking {
            assertNotNull(tmdbPoster("Ciudad de Cristal (2020)", true))
            assertNull(tmdbPoster("Ciudad de Cristal (2020)", false))
        }
        // A rail with more artless titles than the lookup budget is still refreshed for the poster it found.
        val home = Robolectric.buildActivity(HomeActivity::class.java).create().get()
        val budget = if (PerformanceProfile.isLowResource()) 6 else 16
        val rail = Rail("Uno", listOf(MediaItemX("206", "Robots de Papel (2024)", "", "22", MediaKind.MOVIE)) +
            (1..budget).map { MediaItemX("$it", "Nada $it", "", "22", MediaKind.MOVIE) }, "22")
        home.rails += rail
        val changed = mutableListOf<Int>()
        home.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { changed += positionStart }
        })
        runBlocking { home.fillPosters() }
        assertTrue(rail.items[0].art.isNotBlank())
        assertEquals(listOf(home.rails.indexOf(rail)), changed)

        // A D-pad move to a rail that never lays out gives the posters their focus back.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(host).apply { layoutManager = LinearLayoutManager(host); visibility = View.GONE }
        val rails = RailsAdapter(listOf(rail, rail), {}, {}, {}, { null })
        list.adapter = rails
        host.setContentView(list)
        rails.moveVertical(0, 0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(ViewGroup.FOCUS_AFTER_DESCENDANTS, list.descendantFocusability)
    }

    @Test
    fun homeCachesAreFreshForTwelveHoursAndKeptStaleForSevenDays() {
        val movies = HomeSnapshot(listOf(Rail("Cinco", listOf(MediaItemX("1", "Uno", "", "5", MediaKind.MOVIE)), "5")), null)
        HomeDiskCache.save(app, "p1", "scope", movies, null)
        val read = HomeDiskCache.read(app, "p1", "scope")
        assertEquals(listOf("1"), read.fresh!!.movies!!.rails.single().items.map { it.id })
        assertNull(read.fresh!!.series)
        assertNull(HomeDiskCache.read(app, "p1", "other").stale)
        val hour = 3_600_000L
        app.cacheDir.walk().forEach { it.setLastModified(System.currentTimeMillis() - 13 * hour) }
        HomeDiskCache.read(app, "p1", "scope").let { assertNull(it.fresh); assertNotNull(it.stale) }
        app.cacheDir.walk().forEach { it.setLastModified(System.currentTimeMillis() - 8 * 24 * hour) }
        assertNull(HomeDiskCache.read(app, "p1", "scope").stale)

        val rows = HomeMemoryCache.prepareFor("scope")
        assertFalse(rows.fresh())
        rows.stamp = System.currentTimeMillis() - 11 * hour
        assertTrue(rows.fresh())
        assertTrue(rows === HomeMemoryCache.prepareFor("scope"))
        assertFalse(rows === HomeMemoryCache.prepareFor("other"))
    }
}

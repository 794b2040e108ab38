/*
 * Robolectric tests that drive ChannelsActivity on a landscape 960x540 dp screen, started through
 * AppHost with a signed-in Session. Each test starts from a reset PanelGuard, a saved demo session
 * and an emptied in-memory channel cache, then polls the screen with waitFor until the
 * asynchronous load shows the expected rows. The row helpers turn visible list children into
 * strings so whole lists compare in one assertion. The tests cover search and category filtering,
 * the focus preview, favorites, play intents, the category menu, parental and kids counts, server
 * failover with an aged saved list, and guide paging.
 */
package com.brabevex.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The live list and the TV guide as Home's Live and Guide buttons open them, against the stub panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class ChannelsActivityTest {
    /**
     * A getter, so each access fetches the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        PanelGuard.reset()
        // A failed save stops the test here instead of surfacing later as an unrelated timeout.
        assertTrue(Session.save(app, "demo", "demo2024", "http://tv.streamhost.example"))
        LiveChannelCache.clearMemory()
    }

    /**
     * Polls for up to 30 s of wall time. Each turn sleeps 50 ms and then advances the main looper
     * by 50 ms. If the condition turns true after three turns, about 150 ms has passed on both
     * clocks. The check throws IllegalStateException once the deadline passes.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // In step with real time, so the preview's 8 s HLS/TS fallback isn't reached before the stub's stream answers.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Only attached children are read, so these are the rows laid out on screen. Each row joins
     * the listed TextViews with "=": chip "Noticias" and count "2" give "Noticias=2".
     */
    private fun RecyclerView.rows(vararg ids: Int) = (0 until childCount).map { i ->
        ids.joinToString("=") { getChildAt(i).findViewById<TextView>(it).text.toString() }
    }
    private fun Activity.categories() = findViewById<RecyclerView>(R.id.categories).rows(R.id.categoryChip, R.id.categoryCount)
    private fun Activity.channels() = findViewById<RecyclerView>(R.id.list).rows(R.id.channelName)

    @Test
    fun liveListFiltersPreviewsFavoritesAndPlays() {
        val a = AppHost.start(Intent(app, ChannelsActivity::class.java)) as ChannelsActivity
        waitFor { a.channels().size == 5 }
        // The category counts add up to All channels: 2+1+1+1 = 5.
        assertEquals(listOf("All channels=5", "Noticias=2", "Deportes=1", "Infantil=1", "Adultos +18=1"), a.categories())

        // Upper-case "KIDS" finds "Kids Club", so the search must ignore case.
        a.findViewById<TextView>(R.id.search).text = "KIDS"
        waitFor { a.channels() == listOf("Kids Club") }
        a.findViewById<TextView>(R.id.search).text = ""
        // The cleared search refilters after its pause; a refilter after the focus below would take the focus off the row.
        waitFor { a.channels().size == 5 }
        // Child 1 is the first chip after "All channels", which is Noticias here.
        a.findViewById<RecyclerView>(R.id.categories).getChildAt(1).performClick()
        waitFor { a.channels() == listOf("Noticias 24 HD", "Canal Uno") }
        assertEquals("Noticias (2)", a.text(R.id.currentCategory))

        // Focus on a row previews it: now/next from the guide and a muted player on the stub stream.
        a.findViewById<RecyclerView>(R.id.list).getChildAt(0).requestFocus()
        waitFor { a.findViewById<View>(R.id.previewEpg).visibility == View.VISIBLE }
        assertTrue(a.text(R.id.previewNowTitle) in listOf("Primera Edición", "Mercados al Día", "Entrevista Central", "Cierre Informativo"))
        assertTrue(a.text(R.id.previewNext).startsWith("Next: "))
        waitFor { a.findViewById<View>(R.id.previewLogo).visibility == View.GONE }

        a.findViewById<View>(R.id.btnFavorite).performClick()
        // Once a favorite exists, a Favorites chip appears at index 1, ahead of the provider's
        // categories.
        waitFor { a.categories().getOrNull(1) == "Favorites=1" }
        a.findViewById<View>(R.id.btnWatch).performClick()
        // nextStartedActivity takes the recorded intent off the queue, so each call sees the next
        // start.
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        assertEquals("101" to "Noticias 24 HD", play.getStringExtra("streamId") to play.getStringExtra("name"))
    }

    @Test
    fun categoryMenuHidesAndPinsAndRefreshReloads() {
        val a = AppHost.start(Intent(app, ChannelsActivity::class.java)) as ChannelsActivity
        waitFor { a.channels().size == 5 }
        val categories = a.findViewById<RecyclerView>(R.id.categories)
        // Child 3 is Infantil. Choosing menu item 1 moves it to index 1, which shows that item as
        // pinning.
        categories.getChildAt(3).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 1, 1) }
        waitFor { a.categories()[1] == "Infantil=1" }
        // After the pin, child 2 is Noticias. Choosing item 0 hides it, and All channels drops
        // from 5 to 3 by its 2 channels.
        categories.getChildAt(2).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 0, 0) }
        waitFor { a.categories() == listOf("All channels=3", "Infantil=1", "Deportes=1", "Adultos +18=1") }
        // The status view going GONE marks the reload as finished. Three channels afterwards show
        // that the hidden category survived the refresh.
        a.findViewById<View>(R.id.navRefresh).performClick()
        waitFor { a.findViewById<View>(R.id.status).visibility == View.GONE }
        assertEquals(3, a.channels().size)
    }

    @Test
    fun countsLeaveOutAdultKidsBlockedAndHiddenCategories() {
        // The enabled PIN drops the adult category and the hidden Deportes drops one more: 5 - 1 -
        // 1 = 3.
        ParentalControl.setPin(app, "1234"); ParentalControl.setEnabled(app, true)
        CategoryPrefs.hide(app, "live", "11", "Deportes")
        val a = AppHost.start(Intent(app, ChannelsActivity::class.java)) as ChannelsActivity
        waitFor { a.channels().size == 3 }
        assertEquals(listOf("All channels=3", "Noticias=2", "Infantil=1"), a.categories())
        // Kids mode: only kids-named categories and channels count.
        KidsMode.withVerifiedPin(app, "1234", Session.profileId) {
            FamilyProfiles.create(app, "Peques", -1, true)?.let { FamilyProfiles.select(app, it.id) }
        }
        assertTrue(KidsMode.isActive(app))
        // The refresh makes the open screen reload under the kids profile selected above.
        a.findViewById<View>(R.id.navRefresh).performClick()
        waitFor { a.channels() == listOf("Kids Club") }
        assertEquals(listOf("All channels=1", "Infantil=1"), a.categories())
    }

    @Test
    fun unavailableServerSwitchesToAVerifiedAlternativeElseTheSavedListShows() {
        // This server holds no panel. The asserts below show the account moved to the working
        // server and the active profile stored it.
        assertTrue(Session.save(app, "demo", "demo2024", "http://stream.example"))
        val a = AppHost.start(Intent(app, ChannelsActivity::class.java)) as ChannelsActivity
        waitFor { a.channels().size == 5 }
        assertEquals("http://tv.streamhost.example", Session.server)
        assertEquals("http://tv.streamhost.example", ServiceProfiles.active(app)?.serverUrl)

        // No server lets this account in and the saved list is old: it shows all the same.
        app.filesDir.walk().forEach { it.setLastModified(0) }
        LiveChannelCache.clearMemory()
        // A wrong password means no server accepts the account, so only the saved list can fill
        // the screen.
        assertTrue(Session.save(app, "demo", "wrong", "http://tv.streamhost.example"))
        val b = AppHost.start(Intent(app, ChannelsActivity::class.java)) as ChannelsActivity
        waitFor { b.channels().size == 5 }
        // No error status is shown while the saved list is on screen.
        assertEquals(View.GONE, b.findViewById<View>(R.id.status).visibility)
    }

    @Test
    fun guideShowsTheWindowPagesAndPlays() {
        // guideIntent opens the same activity in its guide layout.
        val g = AppHost.start(ChannelsActivity.guideIntent(app)) as ChannelsActivity
        val rows = g.findViewById<RecyclerView>(R.id.guideList)
        waitFor { g.text(R.id.description).isNotEmpty() }
        waitFor { rows.adapter!!.itemCount == 5 }
        // The focused row's programme under the cursor: now, live.
        assertEquals("Noticias 24", g.text(R.id.channelLabel))
        assertTrue(g.text(R.id.g431_schedule).startsWith("LIVE · "))
        assertEquals(g.text(R.id.detail) + " en Noticias 24 HD.", g.text(R.id.description))
        val first = g.text(R.id.first)
        g.findViewById<View>(R.id.prev).performClick()
        // Prev on the first page keeps the window where it is.
        assertEquals(first, g.text(R.id.first))
        // 90 minutes a page, up to 45 half hours ahead: 15 pages, then the window stays.
        val pages = (1..17).map { g.findViewById<View>(R.id.next).performClick(); g.text(R.id.first) }
        // 45 half hours at 3 per 90-minute page allow 15 moves. The first page plus 15 gives 16
        // distinct starts, and the last two of the 17 clicks repeat the end.
        assertEquals(16, (listOf(first) + pages).distinct().size)
        g.findViewById<View>(R.id.now).performClick()
        waitFor { g.text(R.id.first) == first }
        val row = rows.getChildAt(0)
        // A D-pad centre press and release on the first row starts playback of its channel, stream
        // 101.
        row.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        row.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        val play = shadowOf(g).nextStartedActivity
        assertEquals("101", play.getStringExtra("streamId"))
    }
}

/*
 * Robolectric tests that open EpisodesActivity with the extras a card passes, against the
 * signed-in demo session. They check the title, season tabs, episode counts and saved progress,
 * the favorite and trailer buttons, and the play intent with its JSON queue of following episodes.
 * The second test injects XtreamApi's episode snapshot so the screen lists chosen episode names.
 * That test checks that seasons sort numerically and that an unmarked name falls into season one.
 */
package com.brabevex.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Job 8: a series opened as a Home or catalog card opens it, against the stub panel and TMDB. */
@RunWith(RobolectricTestRunner::class)
class EpisodesActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        PanelGuard.reset()
        assertTrue(Session.save(app, "demo", "demo2024", "http://tv.streamhost.example"))
    }

    /**
     * Only the series id and name carry values; every other extra is an empty string.
     */
    private fun open(id: String, name: String) = AppHost.start(Intent(app, EpisodesActivity::class.java)
        .putExtra("seriesId", id).putExtra("name", name).putExtra("image", "").putExtra("plot", "")
        .putExtra("year", "").putExtra("rating", "").putExtra("backdrop", ""))

    @Test
    fun cardShowsSeasonTabsAndEpisodesWithProgressAndPlaysWithTheFollowingEpisodes() {
        // 600 000 of 2 700 000 ms is 22.2 %, which the progress bar below shows as 22.
        PlaybackProgress.save(app, MediaKind.SERIES, "30111", 600_000L, 2_700_000L, "T1 E1 · Piloto")
        val screen = open("301", "Ciudad de Cristal (2020)")
        val list = screen.findViewById<RecyclerView>(R.id.list)
        waitFor { screen.findViewById<View>(R.id.trailer).isShown && row(list, R.id.episodeName) == "Piloto" }
        // The shown title drops the name's trailing " (2020)".
        assertEquals("Ciudad de Cristal", screen.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(listOf("1", "2"), tabs(screen).items)
        assertEquals(app.getString(R.string.episode_count, 3), screen.findViewById<TextView>(R.id.count).text.toString())
        assertEquals("T1 E1", row(list, R.id.episodeNumber))
        // A hidden bar maps to -1, so it fails differently from a wrong percentage.
        assertEquals(22, list.getChildAt(0).findViewById<ProgressBar>(R.id.episodeProgress).let { if (it.isShown) it.progress else -1 })

        screen.findViewById<View>(R.id.btnFavorite).performClick()
        assertTrue(Favorites.has(screen, MediaItemX("301", "", "", "", MediaKind.SERIES)))
        screen.findViewById<View>(R.id.trailer).performClick()
        assertEquals("vnd.youtube:tr000910001", shadowOf(app).nextStartedActivity.dataString)

        // Clicking an episode opens a choice dialog. Item 1 leads to an intent carrying
        // EXTRA_START_OVER set to true.
        list.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0L)
        val play = shadowOf(app).nextStartedActivity
        assertEquals(listOf("30111", "series", "301"), listOf("vodId", "kind", "seriesId").map { play.getStringExtra(it) })
        assertTrue(play.getBooleanExtra(ResumePrompt.EXTRA_START_OVER, false))
        // The queue runs past the rest of season 1 (30112, 30113) into season 2 (30121, 30122).
        assertEquals(listOf("30112", "30113", "30121", "30122"), queue(play).map { it.first })

        screen.findViewById<RecyclerView>(R.id.seasons).getChildAt(1).performClick()
        waitFor { row(list, R.id.episodeName) == "Nuevo Orden" }
        assertEquals(app.getString(R.string.episode_count, 2), screen.findViewById<TextView>(R.id.count).text.toString())
    }

    @Test
    fun episodesSortBySeasonThenEpisodeNumberAndUnmarkedNamesCountAsSeasonOne() {
        val names = listOf("T1 E10 · Diez", "T10 E1 · Lejos", "T2 E1 · Otra", "Especial", "T1 E2 · Dos")
        // The key uses the current server, user and series "777", together with the current
        // generation, so the screen takes these five names as its episodes.
        XtreamApi.episodeSnapshot = XtreamApi.EpisodeSnapshot(XtreamApi.EpisodeKey(Session.server, Session.user, "777"),
            names.mapIndexed { i, name -> MediaItemX("e$i", name, "", "777", MediaKind.SERIES, "mp4") },
            XtreamApi.episodeGeneration.get())
        val screen = open("777", "Serie Sin Ficha")
        val list = screen.findViewById<RecyclerView>(R.id.list)
        waitFor { list.childCount > 0 }
        // Tabs sort by number, so 10 follows 2. The unmarked "Especial" adds no tab of its own.
        assertEquals(listOf("1", "2", "10"), tabs(screen).items)
        list.getChildAt(0).performClick()
        // The first row clicked is "Especial", since it counts as season one. The queue holds the
        // other four in season order and then numeric episode order, so E2 comes before E10.
        assertEquals(listOf("T1 E2 · Dos", "T1 E10 · Diez", "T2 E1 · Otra", "T10 E1 · Lejos"),
            queue(shadowOf(app).nextStartedActivity).map { it.second })
    }

    private fun tabs(screen: Activity) = screen.findViewById<RecyclerView>(R.id.seasons).adapter as SeasonAdapter

    private fun row(list: RecyclerView, id: Int) = list.getChildAt(0)?.findViewById<TextView>(id)?.text?.toString()

    /**
     * Reads the "nextQueue" extra as a JSON array and turns each entry into an id-to-name pair.
     */
    private fun queue(play: Intent) = JSONArray(play.getStringExtra("nextQueue")).let { array ->
        (0 until array.length()).map { array.getJSONObject(it).let { e -> e.getString("id") to e.getString("name") } }
    }

    /**
     * Like the other tests' waitFor, except each turn sleeps 20 ms but advances the looper 50 ms,
     * so looper time runs ahead of wall time.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }
}

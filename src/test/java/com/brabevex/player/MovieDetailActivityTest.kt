/*
 * Checks the movie detail screen and its helpers under Robolectric against stub servers, signed in
 * before each test. The first test builds the screen from intent extras plus saved progress and
 * waits for the row of similar titles. It then presses each control and reads the started intent
 * with next(). The second test makes the first TMDB lookup fail through a proxy that drops every
 * connection, then repeats it. The third test checks that kids mode blocks trailers.
 */
package com.brabevex.player

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import kotlin.concurrent.thread

/** Job 7: a movie opened as a Home or catalog card opens it, against the stub panel and TMDB. */
@RunWith(RobolectricTestRunner::class)
class MovieDetailActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        PanelGuard.reset()
        assertTrue(Session.save(app, "demo", "demo2024", "http://tv.streamhost.example"))
    }

    @Test
    fun cardShowsPanelAndTmdbDetailsAndEachButtonLeadsOn() {
        // The saved 600,000 ms out of 6,480,000 ms (10 of 108 minutes) is what makes the play
        // label read as a resume.
        PlaybackProgress.save(app, MediaKind.MOVIE, "201", 600_000L, 6_480_000L, "El Faro del Norte (2021)")
        // The plot and backdrop are passed empty, so the overview checked below comes from the
        // fetched details.
        val screen = AppHost.start(Intent(app, MovieDetailActivity::class.java)
            .putExtra("id", "201").putExtra("ext", "mp4").putExtra("name", "El Faro del Norte (2021)")
            .putExtra("image", "http://tv.streamhost.example/images/movie-201.png").putExtra("plot", "")
            .putExtra("year", "2021").putExtra("rating", "7.4").putExtra("backdrop", ""))
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        val more = screen.findViewById<RecyclerView>(R.id.moreRow)
        // The row of similar titles is filled last, so waiting for its first bound holder means
        // the details have loaded.
        waitFor { more.isShown && more.findViewHolderForAdapterPosition(0) != null }
        // The title is shown without the year suffix that the name extra carries.
        assertEquals("El Faro del Norte", text(R.id.title))
        assertEquals("Una farera descubre señales de un barco que desapareció hace veinte años.", text(R.id.overview))
        assertEquals("Drama, Suspenso", text(R.id.genres))
        assertEquals("PG-13", (screen.findViewById<ViewGroup>(R.id.ageBox).getChildAt(0) as TextView).text.toString())
        assertEquals(app.getString(R.string.resume), text(R.id.playLabel))

        screen.findViewById<View>(R.id.favorite).performClick()
        // Favorites.has finds the movie given only its id and kind.
        assertTrue(Favorites.has(screen, MediaItemX("201", "", "", "", MediaKind.MOVIE)))
        assertEquals(app.getString(R.string.fav_remove), text(R.id.favoriteLabel))
        screen.findViewById<View>(R.id.trailer).performClick()
        assertEquals("vnd.youtube:tr000900001", next().dataString)
        screen.findViewById<View>(R.id.saga).performClick()
        // The saga and cast buttons open a TMDB screen, passing the type and numeric id as extras.
        next().let { assertEquals("collection" to 950001, it.getStringExtra("tmdbType") to it.getIntExtra("tmdbId", 0)) }
        screen.findViewById<ViewGroup>(R.id.castRow).getChildAt(0).performClick()
        next().let { assertEquals("person" to 960001, it.getStringExtra("tmdbType") to it.getIntExtra("tmdbId", 0)) }
        more.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(MovieDetailActivity::class.java.name to "202", next().let { it.component?.className to it.getStringExtra("id") })

        screen.findViewById<View>(R.id.play).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0L)
        val play = next()
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        assertEquals(listOf("201", "mp4", "movie", "El Faro del Norte", "2021"),
            listOf("vodId", "ext", "kind", "pauseTitle", "year").map { play.getStringExtra(it) })
        // The first item resumes playback, so the start-over extra is absent.
        assertFalse(play.hasExtra(ResumePrompt.EXTRA_START_OVER))
    }

    @Test
    fun aTmdbSearchThatFailedIsTriedAgain() {
        // A fresh process; the connection drops for the first search (a proxy that hangs up on it).
        synchronized(Tmdb.detailsCache) { Tmdb.detailsCache.clear() }
        // Port 0 lets the system pick a free local port.
        val dropping = ServerSocket(0)
        // Each connection is closed as soon as it is accepted. Closing the socket later makes
        // accept throw, and runCatching then ends the loop.
        thread(isDaemon = true) { runCatching { while (true) dropping.accept().close() } }
        val selector = ProxySelector.getDefault()
        // Routes every request through the dropping port, so the first search fails on the
        // connection.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", dropping.localPort)))
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) = Unit
        })
        // The default selector is restored in finally, so a failed assertion cannot leave other
        // tests going through the dropping proxy.
        try {
            assertNull(runBlocking { Tmdb.details("Robots de Papel (2024)", false, "2024") })
        } finally {
            ProxySelector.setDefault(selector); dropping.close()
        }
        // Once the connection works again, the same search succeeds and returns id 900006, so the
        // earlier failure was not kept in the cache.
        assertEquals(900006, runBlocking { Tmdb.details("Robots de Papel (2024)", false, "2024") }?.tmdbId)
    }

    @Test
    fun trailerOpensNothingInKidsMode() {
        // Kids mode is locked for the current session's profile.
        KidsMode.lock(app, Session.profileId)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        assertFalse(Trailer.allowed(host))
        // open starts no activity while trailers are not allowed.
        Trailer.open(host, "tr000900001")
        assertNull(shadowOf(host).nextStartedActivity)
    }

    private fun next(): Intent = shadowOf(app).nextStartedActivity

    private fun waitFor(done: () -> Boolean) {
        // The deadline is 30 s of real time. The condition is checked before each sleep and each
        // step of the looper.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }
}

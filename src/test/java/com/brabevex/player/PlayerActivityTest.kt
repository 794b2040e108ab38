/*
 * Starts PlayerActivity through Robolectric with the extras its callers send, after logging in to
 * the stub panel. The tests then poll the activity's bound views until loading ends, or until an
 * error or next-episode overlay shows. Live routes are read back from the preferences the player
 * writes, under the current profile's key. Movie and episode runs are checked afterwards in the
 * progress and watch-history stores. The player works on real threads while the main looper runs
 * on an emulated clock, so every wait advances both.
 */
package com.brabevex.player

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The player's three paths, started with its callers' intents against the stub panel: a live
 * channel (route fallback and recovery included), a movie resumed from saved progress, an episode
 * that ends and plays the next one from the queue.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun login() {
        PanelGuard.reset()
        // Every test starts from a freshly reset PanelGuard and a saved session; a failed save
        // stops the test here.
        assertTrue(Session.save(app, "demo", "demo2024", "http://tv.streamhost.example"))
    }

    /** Runs the main looper on the emulated clock while the player's threads work in real time. */
    private fun waitFor(stepMs: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        }
    }

    /**
     * setup() runs create, start and resume. The intent is pointed at PlayerActivity here, so
     * callers only supply extras.
     */
    private fun start(intent: Intent) =
        Robolectric.buildActivity(PlayerActivity::class.java, intent.setClass(app, PlayerActivity::class.java)).setup()

    /**
     * Looks up the stored route string under the key made from the current profile id and the
     * channel, and hands it to Live43Route.read with the current time. A channel with nothing
     * stored gives a null string to read.
     */
    private fun route(channel: String) = Live43Route.read(
        app.getSharedPreferences("m327_live43_routes", 0).getString(live43Key(Session.profileId, channel), null),
        System.currentTimeMillis(),
    )

    @Test
    fun liveChannelPlaysAndRemembersItsRoute() {
        val player = start(Intent().putExtra("streamId", "101").putExtra("name", "Noticias 24 HD")).get()
        waitFor { player.b.loading.visibility == View.GONE }
        // Once loading ends, the channel's working route is remembered as HLS.
        assertEquals(Live43Route.MEDIA_HLS, route("101"))
        assertTrue(player.b.error.visibility != View.VISIBLE)
    }

    @Test
    fun unservedChannelTriesEveryRouteThenRecoveryThenOffersRetry() {
        val player = start(Intent().putExtra("streamId", "999").putExtra("name", "Gone")).get()
        // The larger step moves emulated time on faster, so every route fallback and the recovery
        // run out within the real-time limit. Since none worked, no route is stored.
        waitFor(stepMs = 500) { player.b.errorActions.visibility == View.VISIBLE }
        assertNull(route("999"))
    }

    @Test
    fun movieResumesFromSavedProgressAndSavesItWhilePlaying() {
        // Progress sits at 12 s of 30 s before the player opens. The position saved after it stops
        // must not fall below that, which shows playback started from the saved point.
        PlaybackProgress.save(app, MediaKind.MOVIE, "201", 12_000L, 30_000L, "El Faro del Norte (2021)")
        val controller = start(Intent()
            .putExtra("vodId", "201").putExtra("ext", "mp4").putExtra("kind", "movie")
            .putExtra("name", "El Faro del Norte (2021)").putExtra("image", "http://tv.streamhost.example/images/movie-201.png")
            .putExtra("plot", "Una farera").putExtra("year", "2021").putExtra("pauseTitle", "El Faro del Norte"))
        waitFor { controller.get().b.loading.visibility == View.GONE }
        // Pausing and stopping drive the lifecycle calls in which the player writes progress and
        // history.
        controller.pause().stop()
        // Saved again by the player (with the artwork it was given), from the resumed position on.
        val saved = PlaybackProgress.get(app, MediaKind.MOVIE, "201")!!
        assertEquals("http://tv.streamhost.example/images/movie-201.png", saved.artwork)
        assertTrue(saved.positionMs >= 12_000L)
        assertEquals("201", WatchHistory.recent(app).first().id)
    }

    @Test
    fun episodeEndsAndAutoplaysTheNextOneOfTheQueue() {
        val next = "T1 E2 · El Regreso"
        val player = start(Intent()
            .putExtra("vodId", "30111").putExtra("ext", "mp4").putExtra("kind", "series")
            .putExtra("name", "T1 E1 · Piloto").putExtra("seriesId", "301")
            .putExtra(ResumePrompt.EXTRA_START_OVER, true)
            .putExtra("nextQueue", JSONArray().put(JSONObject().put("id", "30112").put("ext", "mp4").put("name", next)).toString()))
            .get()
        waitFor { player.b.loading.visibility == View.GONE }
        // Three DPAD_RIGHT key-downs bring the episode to its end, which raises the next-episode
        // overlay.
        repeat(3) { player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        waitFor { player.b.nextEpisodeOverlay.visibility == View.VISIBLE }
        assertEquals(next, player.b.nextEpisodeName.text.toString())
        // Eleven emulated seconds with no input let the overlay start the queued episode, which
        // the title change then shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(next, player.b.title.text.toString())
        waitFor { player.b.loading.visibility == View.GONE }
        assertEquals("30112", WatchHistory.recent(app).first().id)
        // The finished first episode keeps no resume entry.
        assertNull(PlaybackProgress.get(app, MediaKind.SERIES, "30111"))
    }
}

package com.brabevex.player

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules the player rests on: live route fallback and memory, resume and save thresholds. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun routesFallBackNearestFirstAndAreRememberedForADay() {
        assertEquals(
            listOf(Live43Route.VLC_TS, Live43Route.VLC_HLS, Live43Route.MEDIA_TS, Live43Route.MEDIA_HLS),
            Live43Route.VLC_TS.order(PlayerEngine.AUTOMATIC),
        )
        assertEquals(listOf(Live43Route.VLC_HLS, Live43Route.VLC_TS), Live43Route.MEDIA_HLS.order(PlayerEngine.VLC))
        val saved = Live43Route.MEDIA_TS.encode(1_000L)
        assertEquals(Live43Route.MEDIA_TS, Live43Route.read(saved, 1_000L + 86_399_999L))
        assertNull(Live43Route.read(saved, 1_000L + 86_400_000L))
        assertNull(Live43Route.read(saved, 999L))
        assertNull(Live43Route.read("GONE:1000", 2_000L))
        assertNull(live43Key("", "101"))
    }

    @Test
    fun progressIsKeptFromFiveSecondsAndDroppedWhenNearlyFinished() {
        assertTrue(Session.save(app, "demo", "demo2024", "http://tv.streamhost.example"))
        PlaybackProgress.save(app, MediaKind.MOVIE, "201", 4_999L, 100_000L)
        assertNull(PlaybackProgress.get(app, MediaKind.MOVIE, "201"))
        PlaybackProgress.save(app, MediaKind.MOVIE, "201", 20_000L, 100_000L)
        assertEquals(20_000L, PlaybackProgress.get(app, MediaKind.MOVIE, "201")?.positionMs)
        // Continue-watching lists only a minute or more.
        assertTrue(PlaybackProgress.active(app, MediaKind.MOVIE).isEmpty())
        PlaybackProgress.save(app, MediaKind.MOVIE, "201", 91_000L, 100_000L)
        assertEquals(1, PlaybackProgress.active(app, MediaKind.MOVIE).size)
        PlaybackProgress.save(app, MediaKind.MOVIE, "201", 92_000L, 100_000L)
        assertNull(PlaybackProgress.get(app, MediaKind.MOVIE, "201"))
    }

    @Test
    fun resumeIsOfferedFromThirtySecondsAndShorterProgressStartsOver() {
        assertTrue(Session.save(app, "demo", "demo2024", "http://tv.streamhost.example"))
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fun play() = Intent(host, PlayerActivity::class.java).putExtra("vodId", "201").putExtra("kind", "movie")

        PlaybackProgress.save(app, MediaKind.MOVIE, "201", 29_000L, 100_000L)
        ResumePrompt.launch(host, play())
        assertTrue(shadowOf(host).nextStartedActivity.getBooleanExtra(ResumePrompt.EXTRA_START_OVER, false))

        PlaybackProgress.save(app, MediaKind.MOVIE, "201", 30_000L, 100_000L)
        ResumePrompt.launch(host, play())
        assertNull(shadowOf(host).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}

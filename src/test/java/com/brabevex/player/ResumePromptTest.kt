/*
 * Checks the 30-second threshold that ResumePrompt.launch applies to saved movie progress. Under
 * it, the player starts directly with EXTRA_START_OVER set. From it, nothing starts and a dialog
 * is shown instead.
 */
package com.brabevex.player

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The resume threshold the player rests on: from 30 s saved the caller asks, under it playback starts over. */
@RunWith(RobolectricTestRunner::class)
class ResumePromptTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun resumeIsOfferedFromThirtySecondsAndShorterProgressStartsOver() {
        assertTrue(Session.save(app, "demo", "demo2024", "http://tv.streamhost.example"))
        // A plain host activity gives launch an activity to start from and to show its dialog on.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fun play() = Intent(host, PlayerActivity::class.java).putExtra("vodId", "201").putExtra("kind", "movie")

        PlaybackProgress.save(app, MediaKind.MOVIE, "201", 29_000L, 100_000L)
        ResumePrompt.launch(host, play())
        // Reading nextStartedActivity removes the recorded intent, so the null check below sees
        // only the second launch.
        assertTrue(shadowOf(host).nextStartedActivity.getBooleanExtra(ResumePrompt.EXTRA_START_OVER, false))

        PlaybackProgress.save(app, MediaKind.MOVIE, "201", 30_000L, 100_000L)
        ResumePrompt.launch(host, play())
        assertNull(shadowOf(host).nextStartedActivity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}

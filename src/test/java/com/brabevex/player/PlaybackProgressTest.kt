/*
 * Tests of the resume store, whose entries are keyed by media kind and id. save keeps a position
 * only from five seconds up to just under 92% of a known duration. active lists entries of at
 * least one minute, newest first, and can be filtered by kind. The store is cut back to 150
 * entries.
 */
package com.brabevex.player

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Resume positions: what is kept, what counts as finished, what continue-watching lists, the cap. */
@RunWith(RobolectricTestRunner::class)
class PlaybackProgressTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun keepsPositionsBetweenFiveSecondsAndNinetyTwoPercent() {
        // 4_999 ms is one millisecond under the five-second floor, so nothing is stored.
        PlaybackProgress.save(context, MediaKind.MOVIE, "short", 4_999L, 100_000L)
        assertNull(PlaybackProgress.get(context, MediaKind.MOVIE, "short"))

        PlaybackProgress.save(context, MediaKind.MOVIE, "m1", 30_000L, 100_000L, title = "Film", ext = "mkv")
        val saved = PlaybackProgress.get(context, MediaKind.MOVIE, "m1")
        assertEquals(30_000L, saved?.positionMs)
        assertEquals("mkv", saved?.ext)
        // The same id of another kind is another entry.
        assertNull(PlaybackProgress.get(context, MediaKind.SERIES, "m1"))

        // 92_000 of 100_000 is exactly 92%, which counts as finished: the earlier m1 entry is
        // removed rather than updated.
        PlaybackProgress.save(context, MediaKind.MOVIE, "m1", 92_000L, 100_000L)
        assertNull(PlaybackProgress.get(context, MediaKind.MOVIE, "m1"))
    }

    @Test
    fun continueWatchingListsAMinuteOrMoreNewestFirst() {
        // A duration of 0 gives no percentage to compare, and 61 s passes the one-minute bar. The
        // sleep puts b's save time after a's, so the newest-first order is fixed.
        PlaybackProgress.save(context, MediaKind.MOVIE, "a", 61_000L, 0L)
        Thread.sleep(5)
        PlaybackProgress.save(context, MediaKind.SERIES, "b", 120_000L, 3_600_000L)
        // c at 30 s is kept, being over five seconds, but it is left out of active because it is
        // under a minute.
        PlaybackProgress.save(context, MediaKind.MOVIE, "c", 30_000L, 3_600_000L)

        assertEquals(listOf("b", "a"), PlaybackProgress.active(context).map { it.id })
        assertEquals(listOf("a"), PlaybackProgress.active(context, MediaKind.MOVIE).map { it.id })
    }

    @Test
    fun storeIsCutBackToTheNewestHundredFifty() {
        // All 171 entries are 70 s long and would be listed. The cut keeps 150, and the last one
        // saved must be among them.
        repeat(171) { PlaybackProgress.save(context, MediaKind.MOVIE, "id$it", 70_000L, 0L) }
        // Entries saved in the same millisecond tie, so only the count is certain.
        assertEquals(150, PlaybackProgress.active(context).size)
        assertNotNull(PlaybackProgress.get(context, MediaKind.MOVIE, "id170"))
    }
}

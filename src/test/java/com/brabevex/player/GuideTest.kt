package com.brabevex.player

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

/** The guide's rules: the panel's EPG (Base64 titles, times around now, the schedule cache), now/next, the 90-minute window. */
@RunWith(RobolectricTestRunner::class)
class GuideTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val titles = listOf("Primera Edición", "Mercados al Día", "Entrevista Central", "Cierre Informativo")

    @Before
    fun signIn() {
        PanelGuard.reset()
        assertTrue(Session.save(app, "demo", "demo2024", "http://tv.streamhost.example"))
    }

    @Test
    fun panelScheduleIsDecodedAroundNowAndKeptTenMinutes() = runBlocking {
        val now = System.currentTimeMillis()
        val short = EpgRepository.schedule("101")
        assertEquals(4, short.size)
        assertTrue(short.all { it.title in titles && it.description == "${it.title} en Noticias 24 HD." })
        assertTrue(now in short[0].startMs until short[0].endMs && short.zipWithNext().all { (a, b) -> a.endMs == b.startMs })
        assertEquals(short[0] to short[1], EpgRepository.currentNext("101"))
        // The day table reaches six hours back, half an hour a programme.
        val day = EpgRepository.guideDay("101")!!
        assertEquals(48, day.size)
        assertEquals(12, day.indexOf(short[0]))

        // Within ten minutes the cached schedule answers, even when the panel would now refuse.
        assertTrue(Session.save(app, "demo", "wrong", "http://tv.streamhost.example"))
        assertEquals(short, EpgRepository.schedule("101"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        assertNull(EpgRepository.scheduleOrNull("101"))
    }

    @Test
    fun nowNextAndTheGuideWindowFollowTheClock() {
        fun p(title: String, from: Long, to: Long) = EpgProgram(title, "", from * 60_000, to * 60_000)
        val a = p("a", 0, 30); val b = p("b", 45, 90); val c = p("c", 60, 120)
        assertEquals(a to b, currentAndNext(listOf(a, b, c), 10 * 60_000))
        assertEquals(null to b, currentAndNext(listOf(a, b, c), 40 * 60_000))

        // Cells over a 90-minute window from minute 20: a clipped, a gap, b, c clipped at both ends.
        val cells = GuideTimeline.cells(listOf(c, a, b), 20 * 60_000)
        assertEquals(listOf(20 to 30, 30 to 45, 45 to 90, 90 to 110), cells.map { (it.start / 60_000).toInt() to (it.end / 60_000).toInt() })
        assertEquals(listOf("a", null, "b", "c"), cells.map { it.program?.title })
        // Paging moves 90 minutes, never before the base slot nor past 45 half hours after it.
        assertEquals(0L, GuideTimeline.page(0, 0, -1))
        assertEquals(45 * GuideTimeline.SLOT, GuideTimeline.page(0, 42 * GuideTimeline.SLOT, 1))

        // Slots are half hours of the chosen zone: 05:45 in Kathmandu starts the 05:30 slot.
        val clock = PlayerClock(Locale.US, "Asia/Kathmandu")
        val t = 1_704_067_200_000L // 2024-01-01 00:00 UTC
        assertEquals(t - 15 * 60_000, clock.slot(t))
        assertEquals("5:30 AM", clock.axis(clock.slot(t)))
        // The now-line sits at its share of the window; a programme's progress likewise.
        assertEquals(160f, GuideVisual431.marker(45 * 60_000, 0, 10, 300))
        assertNull(GuideVisual431.marker(90 * 60_000, 0, 10, 300))
        assertEquals(0.5f, GuideVisual431.progress(15 * 60_000, a))
    }
}

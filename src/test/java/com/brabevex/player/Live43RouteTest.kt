/*
 * Checks that a route stored with a timestamp reads back only within a day, and checks the order
 * in which routes are tried for each engine.
 */
package com.brabevex.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The stored live route: written with encode, read back only while fresh, ranked for fallback. */
class Live43RouteTest {
    @Test
    fun encodedRouteReadsBackForADay() {
        val raw = Live43Route.VLC_TS.encode(1_000L)
        assertEquals(Live43Route.VLC_TS, Live43Route.read(raw, 1_000L))
        // 86,399,999 ms after encoding the route still reads back; at exactly 86,400,000 ms (24 h)
        // it does not.
        assertEquals(Live43Route.VLC_TS, Live43Route.read(raw, 1_000L + 86_399_999L))
        assertNull(Live43Route.read(raw, 1_000L + 86_400_000L))
        // A stored time later than now is rejected.
        assertNull(Live43Route.read(raw, 999L))
        // An unknown route name reads as null.
        assertNull(Live43Route.read("OTHER:1000", 1_000L))
        assertNull(Live43Route.read(null, 1_000L))
    }

    @Test
    fun fallbackOrderKeepsEngineThenExtension() {
        assertEquals(
            listOf(Live43Route.VLC_TS, Live43Route.VLC_HLS, Live43Route.MEDIA_TS, Live43Route.MEDIA_HLS),
            Live43Route.VLC_TS.order(PlayerEngine.AUTOMATIC),
        )
        // AUTOMATIC tries both engines' routes, while MEDIA3 keeps only its own TS and HLS routes,
        // in that order.
        assertEquals(listOf(Live43Route.MEDIA_TS, Live43Route.MEDIA_HLS), Live43Route.VLC_TS.order(PlayerEngine.MEDIA3))
    }
}

package com.brabevex.player

/** Serie actualizada en los últimos siete días. */
fun MediaItemX.hasNewEpisode(now: Long = System.currentTimeMillis()): Boolean =
    kind == MediaKind.SERIES &&
        updated > 0 &&
        now - updated * 1000L in 0..604_800_000L

/*
 * Detail fields for one VOD item; tmdbId is 0 when none is known.
 */
package com.brabevex.player

data class XtreamVodInfo(
    val plot: String,
    val backdrop: String,
    val rating: String,
    val year: String,
    val genre: String,
    val duration: String,
    val tmdbId: Int = 0,
) {
    companion object {
        /** Parses a get_vod_info answer; a null answer (failed request) gives null. */
        fun parse(text: String?): XtreamVodInfo? = text?.let { VodInfoLoader.parse(it) }
    }
}

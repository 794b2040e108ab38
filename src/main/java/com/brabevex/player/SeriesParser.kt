/*
 * Hands each JSON reader to the API's parseSeries, reading one entry per call.
 */
package com.brabevex.player

/** Parses a series entry for a title search. */
internal class SeriesParser(private val api: XtreamApi) :
    (android.util.JsonReader) -> com.brabevex.player.MediaItemX {
    override fun invoke(reader: android.util.JsonReader) = api.parseSeries(reader)
}

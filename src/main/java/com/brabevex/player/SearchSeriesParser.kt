/*
 * Hands each JSON reader to the API's parseSeries, the same call SeriesParser makes for title
 * searches.
 */
package com.brabevex.player

/** Parses a series entry for a catalog search. */
internal class SearchSeriesParser(private val api: XtreamApi) :
    (android.util.JsonReader) -> com.brabevex.player.MediaItemX? {
    override fun invoke(reader: android.util.JsonReader) = api.parseSeries(reader)
}

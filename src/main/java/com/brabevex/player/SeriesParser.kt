/*
 * Hands each JSON reader to the API's parseSeries, reading one entry per call.
 * Wraps the API's series parser as a function reading one JSON series entry.
 */
package com.brabevex.player

import android.util.JsonReader

/** Parses a series entry for a title search. */
internal class SeriesParser(
    private val api: XtreamApi,
) : (JsonReader) -> MediaItemX? {
    override fun invoke(reader: JsonReader): MediaItemX? = api.parseSeries(reader)
}

/*
 * Wraps the API's series parser as a function reading one JSON series entry.
 */
package com.brabevex.player

import android.util.JsonReader

private class SeriesParser(
    private val api: XtreamApi,
) : (JsonReader) -> MediaItemX {
    override fun invoke(reader: JsonReader): MediaItemX = api.parseSeries(reader)
}

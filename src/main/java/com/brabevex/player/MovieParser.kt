/*
 * Hands each JSON reader to the API's parseMovie, reading one entry per call.
 */
package com.brabevex.player

/** Parses a movie entry for a title search. */
internal class MovieParser(private val api: XtreamApi) :
    (android.util.JsonReader) -> com.brabevex.player.MediaItemX? {
    override fun invoke(reader: android.util.JsonReader) = api.parseMovie(reader)
}

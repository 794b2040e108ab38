/*
 * Hands each JSON reader to the API's parseMovie, the same call MovieParser makes for title
 * searches.
 */
package com.brabevex.player

/** Parses a movie entry for a catalog search. */
internal class SearchMovieParser(private val api: XtreamApi) :
    (android.util.JsonReader) -> com.brabevex.player.MediaItemX? {
    override fun invoke(reader: android.util.JsonReader) = api.parseMovie(reader)
}

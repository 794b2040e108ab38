/*
 * The match ignores case: "night" keeps "Dark NIGHT", and an empty needle keeps every entry.
 */
package com.brabevex.player

/** Keeps the entries whose name contains the search term. */
internal class NeedleMovieMatch(private val needle: String) : (MediaItemX) -> Boolean {
    override fun invoke(item: MediaItemX) = item.name.contains(needle, true)
}

/*
 * Runs each name through Tmdb.titleKey; only an exact set member passes.
 */
package com.brabevex.player

/** Keeps the titles whose key is among the search's keys. */
internal class TitleKeyFilter(private val keys: Set<String>) : (MediaItemX) -> Boolean {
    override fun invoke(it: MediaItemX) = Tmdb.titleKey(it.name) in keys
}

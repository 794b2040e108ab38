/*
 * Suspending pass-through that returns the trending list straight from Tmdb.
 */
package com.brabevex.player

suspend fun trendingFetch(): List<Trend> {
    return Tmdb.trending()
}

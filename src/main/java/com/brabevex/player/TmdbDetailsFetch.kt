/*
 * Resolves a title to TMDB details for a movie or series, checking the in-memory map and then
 * stored entries before searching TMDB. Search results are scored against the cleaned title and
 * year. The best plausible match is fetched in full, and the built details are written to both
 * caches. A title with no acceptable match is remembered as null in memory only.
 */
package com.brabevex.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder

suspend fun Tmdb.details(title: String, isSeries: Boolean, year: String): TmdbDetails? = withContext(Dispatchers.IO) {
        val clean = Tmdb.cleanTitle(title)
        if (clean.isBlank()) return@withContext null
        // Media kind and year are part of the key, so the same title as a movie or a series, or
        // from different years, is cached separately.
        val key = "${if (isSeries) "tv" else "movie"}:$clean:$year"
        synchronized(Tmdb.detailsCache) { if (Tmdb.detailsCache.containsKey(key)) return@withContext Tmdb.detailsCache[key] }
        Tmdb.readDetails(key)?.let { cached ->
            synchronized(Tmdb.detailsCache) { Tmdb.detailsCache[key] = cached }
            return@withContext cached
        }
        val media = if (isSeries) "tv" else "movie"
        val url = "https://api.themoviedb.org/3/search/$media?api_key=${Tmdb.KEY}&language=es-MX&query=" +
            URLEncoder.encode(clean, "UTF-8")
        val search = Tmdb.fetch(url)?.optJSONArray("results")
        val wanted = Tmdb.matchKey(clean)
        val wantedLoose = Tmdb.looseKey(clean)
        // Title similarity score, with a bonus when the release year matches.
        fun score(obj: JSONObject): Int {
            val name = obj.optString(if (isSeries) "name" else "title")
            val date = obj.optString(if (isSeries) "first_air_date" else "release_date")
            val got = Tmdb.matchKey(name)
            var score = when {
                got == wanted -> 10
                Tmdb.looseKey(name) == wantedLoose -> 8
                got.contains(wanted) || wanted.contains(got) -> 3
                else -> 0
            }
            // An exact key match from the wanted year scores 10 + 5 = 15, which beats a loose
            // match from another year at 8. A title that does not match gets no year bonus.
            if (score > 0 && year.isNotBlank() && date.startsWith(year)) score += 5
            return score
        }
        val candidates = (0 until (search?.length() ?: 0)).mapNotNull { search?.optJSONObject(it) }
        // The top scorer is still rejected if its title shares no match with the query, so a year
        // match alone (score 0) never picks a result.
        val best = candidates.maxByOrNull { score(it) }
            ?.takeIf { candidate ->
                val name = candidate.optString(if (isSeries) "name" else "title")
                val got = Tmdb.matchKey(name)
                got == wanted || Tmdb.looseKey(name) == wantedLoose || got.contains(wanted) || wanted.contains(got)
            }
        val id = best?.optInt("id", 0) ?: 0
        if (id == 0) {
            // Misses go only into the in-memory map; writeDetails is not called for them. A failed
            // search is not a miss, so the title is searched again next time.
            if (search != null) synchronized(Tmdb.detailsCache) { Tmdb.detailsCache[key] = null }
            return@withContext null
        }
        if (best == null) return@withContext null
        // If the detail request fails, the search result is used instead, and fields it lacks come
        // out blank or zero through the opt defaults.
        val detail = Tmdb.fetch("https://api.themoviedb.org/3/$media/$id?api_key=${Tmdb.KEY}&language=es-MX") ?: best
        val name = detail.optString(if (isSeries) "name" else "title")
        val relDate = detail.optString(if (isSeries) "first_air_date" else "release_date")
        val genres = detail.optJSONArray("genres")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("name") }
                .filter { it.isNotBlank() }.joinToString(" · ")
        }.orEmpty()
        // Series take the first episode_run_time entry. An empty or absent array gives 0, which
        // becomes an empty runtime string.
        val runtime = if (isSeries) detail.optJSONArray("episode_run_time")?.optInt(0, 0) ?: 0
                      else detail.optInt("runtime", 0)
        val details = TmdbDetails(
            tmdbId = id,
            title = name.ifBlank { clean },
            backdrop = detail.optString("backdrop_path").takeIf { it.isNotBlank() && it != "null" }
                ?.let { "https://image.tmdb.org/t/p/w780$it" } ?: "",
            poster = detail.optString("poster_path").takeIf { it.isNotBlank() && it != "null" }
                ?.let { "https://image.tmdb.org/t/p/w342$it" } ?: "",
            overview = detail.optString("overview"),
            year = relDate.take(4),
            rating = "%.1f".format(detail.optDouble("vote_average", 0.0)),
            genres = genres,
            runtime = if (runtime > 0) "$runtime min" else "",
            seasons = if (isSeries) detail.optInt("number_of_seasons", 0) else 0,
        )
        synchronized(Tmdb.detailsCache) { Tmdb.detailsCache[key] = details }
        Tmdb.writeDetails(key, details)
        details
    }

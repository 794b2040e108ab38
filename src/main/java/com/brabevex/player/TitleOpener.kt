/*
 * Starts the detail or catalog activity for a selected title, cast member or collection by packing
 * its fields into Intent extras under fixed string keys. open dispatches on MediaKind. Person and
 * collection openings both reuse CatalogActivity with mode "tmdb" and a tmdbType that names which
 * lookup to run.
 */
package com.brabevex.player

import android.app.Activity
import android.content.Intent

object TitleOpener {
    fun open(activity: Activity, item: MediaItemX) {
        // Kinds other than SERIES and MOVIE, such as LIVE, start nothing.
        when (item.kind) {
            // Series go to EpisodesActivity keyed by "seriesId" and, unlike movies, send no "ext"
            // extra.
            MediaKind.SERIES -> {
                val intent = Intent(activity, EpisodesActivity::class.java)
                intent.putExtra("seriesId", item.id)
                intent.putExtra("name", item.name)
                intent.putExtra("image", item.art)
                intent.putExtra("plot", item.plot)
                intent.putExtra("year", item.year)
                intent.putExtra("rating", item.rating)
                intent.putExtra("backdrop", item.backdrop)
                activity.startActivity(intent)
            }
            // Movies are keyed by "id" and also pass "ext".
            MediaKind.MOVIE -> {
                val intent = Intent(activity, MovieDetailActivity::class.java)
                intent.putExtra("id", item.id)
                intent.putExtra("ext", item.ext)
                intent.putExtra("name", item.name)
                intent.putExtra("image", item.art)
                intent.putExtra("plot", item.plot)
                intent.putExtra("year", item.year)
                intent.putExtra("rating", item.rating)
                intent.putExtra("backdrop", item.backdrop)
                activity.startActivity(intent)
            }
            else -> Unit
        }
    }

    /** Open the catalog in TMDB person mode for a cast member. */
    fun openPerson(activity: Activity, cast: TmdbCast) {
        // Ids of 0 or less return without starting any activity.
        if (cast.id <= 0) return
        val intent = Intent(activity, CatalogActivity::class.java)
        intent.putExtra("mode", "tmdb")
        intent.putExtra("tmdbType", "person")
        intent.putExtra("tmdbId", cast.id)
        intent.putExtra("categoryName", cast.name)
        intent.putExtra("tmdbPhoto", cast.photo)
        activity.startActivity(intent)
    }

    /** Open the catalog in TMDB collection mode. */
    fun openCollection(activity: Activity, id: Int, name: String, image: String = "") {
        // Ids of 0 or less are ignored. image defaults to empty and is always sent as "tmdbImage",
        // even when blank.
        if (id <= 0) return
        val intent = Intent(activity, CatalogActivity::class.java)
        intent.putExtra("tmdbImage", image)
        intent.putExtra("mode", "tmdb")
        intent.putExtra("tmdbType", "collection")
        intent.putExtra("tmdbId", id)
        intent.putExtra("categoryName", name)
        activity.startActivity(intent)
    }
}

/*
 * Keeps a per-profile list of watched items as a JSON array string in a SharedPreferences store
 * obtained from ProfileDataScope. record rewrites the whole list on every call, and recent parses
 * it back, skipping anything malformed. Both yield nothing when no store is available.
 */
package com.brabevex.player

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recently watched content, stored in the current profile's data scope, newest first and at most
 * [LIMIT] entries.
 */
object WatchHistory {

    private const val PREFS = "m327_watch_history"
    private const val ITEMS = "items"
    private const val LIMIT = 100

    @Synchronized
    fun record(
        context: Context,
        kind: MediaKind,
        id: String,
        title: String,
        artwork: String,
        seriesId: String = "",
    ) {
        // This object's lock is taken first and the FamilyProfiles monitor second; other code
        // taking both must use the same order.
        synchronized(FamilyProfiles) {
            // Writes happen under the profile lock.
            if (id.isBlank()) return
            val p = prefs(context) ?: return
            // Any earlier entry with the same kind and id is removed before the new one goes
            // first, so rewatching moves an item to the top; take then drops the oldest beyond
            // 100.
            val items = recent(p)
                .filterNot { it.kind == kind && it.id == id }
                .toMutableList()
                .apply { add(0, WatchedContent(kind, id, title, artwork, seriesId, System.currentTimeMillis())) }
                .take(LIMIT)
            // apply commits to disk asynchronously, while readers of the same store see the new
            // list at once.
            p.edit()
                .putString(ITEMS, JSONArray().also { array ->
                    items.forEach { item ->
                        array.put(JSONObject()
                            .put("kind", item.kind.name)
                            .put("id", item.id)
                            .put("title", item.title)
                            .put("artwork", item.artwork)
                            .put("seriesId", item.seriesId)
                            .put("watchedAt", item.watchedAt))
                    }
                }.toString())
                .apply()
        }
    }

    /**
     * A null store gives an empty list.
     */
    fun recent(context: Context): List<WatchedContent> = prefs(context)?.let(::recent).orEmpty()

    private fun recent(p: SharedPreferences): List<WatchedContent> {
        // Corrupt or non-array JSON yields an empty history rather than an error.
        val array = runCatching { JSONArray(p.getString(ITEMS, "[]") ?: "[]") }
            .getOrElse { return emptyList() }
        return buildList {
            repeat(array.length()) { index ->
                array.optJSONObject(index)?.let { item ->
                    // Entries with an unknown media kind are skipped.
                    val kind = runCatching { MediaKind.valueOf(item.optString("kind")) }.getOrNull() ?: return@let
                    WatchedContent(
                        kind = kind,
                        id = item.optString("id"),
                        title = item.optString("title"),
                        artwork = item.optString("artwork"),
                        seriesId = item.optString("seriesId"),
                        watchedAt = item.optLong("watchedAt"),
                    ).takeIf { it.id.isNotBlank() }?.let(::add)
                }
            }
        }
    }

    private fun prefs(context: Context) = ProfileDataScope.personalStore(context, PREFS)
}

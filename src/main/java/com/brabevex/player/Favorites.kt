/*
 * Stores favorites as one string set of "KIND:id" keys in the current member's personal store from
 * ProfileDataScope, so each member keeps a separate list. Every read treats a missing store as
 * having no favorites. toggle is the only writer and runs under the FamilyProfiles lock, which
 * also returns false when no store exists.
 */
package com.brabevex.player

import android.content.Context

/** Favorites keyed by kind+id, one persisted set covering all content kinds. */
object Favorites {
    private const val PREFS = "m327_favs"
    private const val KEY = "ids"

    /**
     * For example, a LIVE item with id 42 becomes "LIVE:42"; the kind prefix keeps equal ids of
     * different kinds apart.
     */
    private fun key(item: MediaItemX) = "${item.kind.name}:${item.id}"

    private fun prefs(ctx: Context) = ProfileDataScope.personalStore(ctx, PREFS)

    /**
     * A null store and a missing key both read as an empty set.
     */
    fun ids(ctx: Context): Set<String> = prefs(ctx)?.getStringSet(KEY, emptySet()) ?: emptySet()

    fun has(ctx: Context, item: MediaItemX): Boolean = key(item) in ids(ctx)

    /**
     * Toggles [item]; returns the new favorited state.
     */
    fun toggle(ctx: Context, item: MediaItemX): Boolean = synchronized(FamilyProfiles) {
        // Guarded by the profile lock, so the member's store can't change mid-update.
        val sp = prefs(ctx) ?: return false
        // The set is copied before editing because a set returned by SharedPreferences must not be
        // modified in place.
        val current = HashSet(sp.getStringSet(KEY, emptySet()) ?: emptySet())
        val k = key(item)
        // Adds the key when it is absent and removes it when present, and the result is the new
        // favorited state.
        val nowFav = if (k in current) { current.remove(k); false } else { current.add(k); true }
        sp.edit().putStringSet(KEY, current).apply()
        nowFav
    }

    /** Filters [all] down to the favorited subset, preserving the incoming order. */
    fun filter(ctx: Context, all: List<MediaItemX>): List<MediaItemX> {
        // The set is read once, not once per item.
        val favs = ids(ctx)
        return all.filter { key(it) in favs }
    }

    fun hasAny(ctx: Context, kind: MediaKind): Boolean {
        val prefix = "${kind.name}:"
        // The trailing colon keeps one kind name from matching a longer kind name that begins with
        // it.
        return ids(ctx).any { it.startsWith(prefix) }
    }

    /** Ids of the favorited LIVE channels. */
    fun liveIds(ctx: Context): Set<String> =
        ids(ctx).filter { it.startsWith("LIVE:") }.map { it.removePrefix("LIVE:") }.toHashSet()

    /**
     * Counts favorites of every kind together.
     */
    fun count(ctx: Context): Int = ids(ctx).size
}

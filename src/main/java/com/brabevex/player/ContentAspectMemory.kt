/*
 * Per-profile, per-item aspect modes of the player, in a private SharedPreferences file beside
 * ContentEngineMemory's and keyed the same way ("profileId:KIND:idHash"), so clearProfile removes
 * a whole profile's entries by its id prefix.
 */
package com.brabevex.player

import android.content.Context

object ContentAspectMemory {
    private const val PREFS = "m327_content_aspects"

    private fun key(kind: MediaKind?, id: String): String =
        "${Session.profileId}:${kind?.name ?: "LIVE"}:${id.hashCode()}"

    /** The aspect remembered for this item, or null when none is stored or it no longer parses. */
    fun preferred(context: Context, kind: MediaKind?, id: String): PlayerAspect? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(kind, id), null) ?: return null
        return runCatching { PlayerAspect.valueOf(raw) }.getOrNull()
    }

    fun remember(context: Context, kind: MediaKind?, id: String, aspect: PlayerAspect) {
        if (id.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(key(kind, id), aspect.name).apply()
    }

    /** Removes every entry of a profile (keys starting with "profileId:"). */
    fun clearProfile(context: Context, profileId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().apply {
            prefs.all.keys.filter { it.startsWith("$profileId:") }.forEach { remove(it) }
        }.apply()
    }
}

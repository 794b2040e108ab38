/*
 * Per-profile, per-item aspect modes of the player, in a private SharedPreferences file beside
 * ContentEngineMemory's and keyed the same way ("profileId:KIND:idHash"), so clearProfile removes
 * a whole profile's entries by its id prefix.
 */
package com.brabevex.player

import android.content.Context

object ContentAspectMemory {
    private const val PREFS = "m327_content_aspects"

    /** Removes every entry of a profile (keys starting with "profileId:"). */
    fun clearProfile(context: Context, profileId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().apply {
            prefs.all.keys.filter { it.startsWith("$profileId:") }.forEach { remove(it) }
        }.apply()
    }
}

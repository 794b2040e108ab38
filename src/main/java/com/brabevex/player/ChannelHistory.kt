/*
 * Keeps in a per-profile store the current channel id, the one before it, and up to 20 recent ids,
 * newest first, as a comma-joined string.
 */
package com.brabevex.player

import android.content.Context
import android.content.SharedPreferences

object ChannelHistory {
    private const val PREFS = "m327_channel_history"
    private const val CURRENT = "current"
    private const val PREVIOUS = "previous"
    private const val RECENT = "recent"

    @Synchronized
    fun record(context: Context, channelId: String) {
        // Both this object's monitor and FamilyProfiles' monitor are held across the read and the
        // write.
        synchronized(FamilyProfiles) {
            if (channelId.isBlank()) return
            val p = prefs(context) ?: return
            val current = p.getString(CURRENT, "").orEmpty()
            // Recording the current channel again changes nothing, so previous keeps pointing at a
            // different channel.
            if (current == channelId) return
            val recent = p.getString(RECENT, "").orEmpty()
                .split(',')
                .filter { it.isNotBlank() }
                .filterNot { it == channelId }
                .toMutableList()
            // The id is moved to the front: recent "a,b,c" followed by record "b" gives "b,a,c".
            recent.add(0, channelId)
            p.edit()
                .putString(PREVIOUS, current)
                .putString(CURRENT, channelId)
                .putString(RECENT, recent.take(20).joinToString(","))
                .apply()
        }
    }

    fun previous(context: Context): String = prefs(context)?.getString(PREVIOUS, "").orEmpty()

    fun recent(context: Context): List<String> = prefs(context)
        ?.getString(RECENT, "")
        .orEmpty()
        .split(',')
        .filter { it.isNotBlank() }

    /**
     * A null store makes record a no-op, and makes previous and recent return empty.
     */
    private fun prefs(context: Context): SharedPreferences? =
        ProfileDataScope.personalStore(context, PREFS)
}

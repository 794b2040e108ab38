/*
 * Stores each position as a JSON string under a "KIND:id" key in a per-profile preference store.
 * save and clear lock on the FamilyProfiles object so that writes and removals don't interleave.
 * get reads one entry, while active scans every key. Both decode through decode, which also
 * accepts an older colon-delimited value. Each save ends with trim, which caps the store's size.
 */
package com.brabevex.player

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Small bounded store for resumable playback positions.
 *
 * Keys are namespaced by [MediaKind] and item id. Values contain millisecond position, duration,
 * update time and display metadata. Finished items are removed and the map keeps only the newest
 * entries so SharedPreferences cannot grow without bound.
 */
object PlaybackProgress {
    private const val PREFS = "m327_playback_progress"
    private const val MAX_ENTRIES = 150
    /**
     * active() hides entries with less than one minute watched, although save stores any position
     * from 5 seconds on.
     */
    private const val CONTINUE_THRESHOLD_MS = 60_000L

    fun get(context: Context, kind: MediaKind, id: String): SavedProgress? =
        prefs(context)?.getString(key(kind, id), null)?.let { raw ->
            decode(raw, kind, id)
        }

    /**
     * Keys without a colon, starting with one, or naming an unknown kind are skipped, and the
     * result is ordered newest update first.
     */
    fun active(context: Context, kind: MediaKind? = null): List<SavedProgress> {
        val entries = prefs(context)?.all.orEmpty()
        return entries.mapNotNull { (rawKey, rawValue) ->
            val raw = rawValue as? String ?: return@mapNotNull null
            // Only the first colon splits kind from id, so ids may themselves contain colons.
            val separator = rawKey.indexOf(':')
            if (separator <= 0) return@mapNotNull null
            val itemKind = runCatching { MediaKind.valueOf(rawKey.substring(0, separator)) }
                .getOrNull() ?: return@mapNotNull null
            if (kind != null && itemKind != kind) return@mapNotNull null
            decode(raw, itemKind, rawKey.substring(separator + 1))
        }
            .filter { it.positionMs >= CONTINUE_THRESHOLD_MS }
            .sortedByDescending { it.updatedMs }
    }

    fun save(
        context: Context,
        kind: MediaKind,
        id: String,
        positionMs: Long,
        durationMs: Long,
        title: String = "",
        artwork: String = "",
        seriesId: String = "",
        episodeId: String = "",
        ext: String = ""
    ) {
        synchronized(FamilyProfiles) {
            // Positions under 5 seconds are ignored, and any earlier saved entry is left
            // unchanged.
            if (id.isBlank() || positionMs < 5_000L) return@synchronized
            val storage = prefs(context) ?: return@synchronized
            val storageKey = key(kind, id)
            // Watching 92 or more percent counts as finished and removes the entry; for example,
            // 92,000 of 100,000 ms gives 0.92. A zero or unknown duration skips this check.
            if (durationMs > 0L && positionMs.toDouble() / durationMs.toDouble() >= 0.92) {
                storage.edit().remove(storageKey).apply()
                return@synchronized
            }
            val value = JSONObject()
                .put("position", positionMs)
                .put("duration", durationMs)
                .put("updated", System.currentTimeMillis())
                .put("title", title)
                .put("artwork", artwork)
                .put("seriesId", seriesId)
                .put("episodeId", episodeId)
                .put("ext", ext)
                .toString()
            storage.edit().putString(storageKey, value).apply()
            trim(storage)
        }
    }

    private fun trim(storage: SharedPreferences) {
        val all = storage.all
        // Trimming waits until the store holds more than 170 entries and then cuts it back to the
        // newest 150, so it does not run on every save. For example, 171 entries lose the 21
        // oldest.
        if (all.size <= MAX_ENTRIES + 20) return
        val remove = all.entries
            .map { entry ->
                val raw = entry.value as? String
                // Values that are not JSON, such as legacy colon strings, or that lack "updated"
                // rank as 0, so they are removed first.
                entry.key to (raw?.let {
                    runCatching { JSONObject(it).optLong("updated") }.getOrNull() ?: 0L
                } ?: 0L)
            }
            .sortedByDescending { it.second }
            .drop(MAX_ENTRIES)
        val editor = storage.edit()
        remove.forEach { editor.remove(it.first) }
        editor.apply()
    }

    fun clear(context: Context, kind: MediaKind, id: String) {
        synchronized(FamilyProfiles) {
            if (id.isBlank()) return@synchronized
            prefs(context)?.edit()?.remove(key(kind, id))?.apply()
        }
    }

    private fun key(kind: MediaKind, id: String) = "${kind.name}:$id"

    private fun decode(raw: String, kind: MediaKind, id: String): SavedProgress? {
        // JSON that fails to parse gives null instead of falling through to the legacy parser.
        if (raw.startsWith("{"))
            return runCatching {
                val value = JSONObject(raw)
                SavedProgress(
                    positionMs = value.optLong("position"),
                    durationMs = value.optLong("duration"),
                    updatedMs = value.optLong("updated"),
                    kind = kind,
                    id = id,
                    title = value.optString("title"),
                    artwork = value.optString("artwork"),
                    seriesId = value.optString("seriesId"),
                    episodeId = value.optString("episodeId"),
                    ext = value.optString("ext")
                )
            }.getOrNull()
        // Legacy format: colon-delimited position:duration:updated.
        val parts = raw.split(':')
        // A legacy value needs exactly three parts. An unreadable position rejects it, but an
        // unreadable duration or update time becomes 0.
        if (parts.size != 3) return null
        val position = parts[0].toLongOrNull() ?: return null
        return SavedProgress(position, parts[1].toLongOrNull() ?: 0L, parts[2].toLongOrNull() ?: 0L, kind, id)
    }

    private fun prefs(context: Context) =
        ProfileDataScope.personalStore(context, PREFS)
}

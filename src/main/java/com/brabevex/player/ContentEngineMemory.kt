/*
 * Stores, per profile and item, which player engine last opened that item, in a private
 * SharedPreferences file. Only VLC is ever written: rememberVlc adds an entry, forget removes one,
 * and preferred reads it back. clearProfile deletes a whole profile's entries by key prefix. Every
 * key is built by key, so callers must use the same kind and id for reading and writing.
 */
package com.brabevex.player

import android.content.Context

/** Qué motor abrió por última vez cada ítem.
 *
 *  La clave lleva el [Session.profileId]: el mismo ítem en otro perfil no hereda
 *  el motor, y [clearProfile] borra lo de un perfil. */
object ContentEngineMemory {

    private const val PREFS = "m327_content_engines"

    /**
     * A null kind is stored under the LIVE name, so a null kind and MediaKind.LIVE share one
     * entry. Only the id's hash goes into the key, not the id itself.
     */
    private fun key(kind: MediaKind?, id: String): String =
        "${Session.profileId}:${kind?.name ?: "LIVE"}:${id.hashCode()}"

    /** El motor recordado para este ítem, o null si no hay uno válido. */
    fun preferred(context: Context, kind: MediaKind?, id: String): PlayerEngine? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(kind, id), null) ?: return null
        // A stored string that no longer matches a PlayerEngine constant makes valueOf throw;
        // runCatching turns that into null.
        return runCatching { PlayerEngine.valueOf(raw) }.getOrNull()
    }

    /** Recuerda VLC como motor para este ítem. */
    fun rememberVlc(context: Context, kind: MediaKind?, id: String) {
        // Blank ids are ignored, so nothing is ever stored under the hash of an empty id.
        if (id.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(key(kind, id), PlayerEngine.VLC.name).apply()
    }

    /** Olvida el motor recordado para este ítem. */
    fun forget(context: Context, kind: MediaKind?, id: String) {
        if (id.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(key(kind, id)).apply()
    }

    /** Borra todas las entradas de un perfil (claves que empiezan por su id). */
    fun clearProfile(context: Context, profileId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().apply {
            // The inner apply is Kotlin's scope function that batches the removals; the trailing
            // apply commits them. Matching on "profileId:" keeps profile "1" from removing keys of
            // profile "12".
            prefs.all.keys.filter { it.startsWith("$profileId:") }.forEach { remove(it) }
        }.apply()
    }
}

/*
 * Stores per-profile, per-content-kind category settings in one SharedPreferences file. Hidden
 * categories are a string set of id-plus-name entries, and pinned categories are one
 * separator-joined string that keeps their order. Every read and write goes through key, so a
 * change of Session.profileId switches the whole set. hide, unhide and togglePin rewrite these
 * values, and arrange reads them back to filter and reorder a provider's category list.
 */
package com.brabevex.player

import android.content.Context
import android.content.SharedPreferences

/**
 * Gestiona, por tipo de contenido (live / movie / series), qué categorías del proveedor se
 * ocultan y cuáles se fijan al principio de la lista. La información se guarda en
 * SharedPreferences, separada por perfil.
 */
object CategoryPrefs {

    const val LIVE = "live"
    const val MOVIE = "movie"
    const val SERIES = "series"

    private const val PREFS = "m327_category_prefs"
    /**
     * Control character that joins id and display name inside one hidden entry, and joins the ids
     * inside the pinned string.
     */
    private const val SEP = "\u0001"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun key(kind: String, what: String): String {
        val p = Session.profileId
        // A blank profile id falls back to the "legacy" scope, so with no profile the kind "live"
        // and "hidden" give the key "legacy:live:hidden".
        val scope = if (p.isBlank()) "legacy" else p
        return "$scope:$kind:$what"
    }

    /** Indica si una categoría dada tiene un identificador válido que permita ocultarla o fijarla. */
    fun isManageable(id: String): Boolean = id.isNotEmpty() && !id.startsWith("__")

    /** Conjunto de IDs de categorías ocultas para un tipo de contenido. */
    fun hiddenIds(ctx: Context, kind: String): Set<String> {
        val raw = prefs(ctx).getStringSet(key(kind, "hidden"), emptySet()) ?: emptySet()
        // Only the id part of each id-separator-name entry is kept, so lookups do not depend on
        // the saved name.
        return raw.map { it.substringBefore(SEP) }.toHashSet()
    }

    /** Lista ordenada de IDs de categorías fijadas (aparecen primero, en el orden configurado). */
    fun pinnedIds(ctx: Context, kind: String): List<String> {
        val raw = prefs(ctx).getString(key(kind, "pinned"), "") ?: ""
        // Splitting an empty stored string yields one empty element, which the filter drops, so no
        // pins gives an empty list.
        return raw.split(SEP).filter { it.isNotEmpty() }
    }

    fun isPinned(ctx: Context, kind: String, id: String): Boolean = id in pinnedIds(ctx, kind)

    /** Oculta una categoría (y la quita de fijados, si lo estaba). Guarda también su nombre. */
    fun hide(ctx: Context, kind: String, id: String, name: String) {
        if (!isManageable(id)) return
        val p = prefs(ctx)
        // Any old entry for the same id is removed first, so hiding it again replaces the stored
        // name instead of adding a second entry.
        val entries = (p.getStringSet(key(kind, "hidden"), emptySet()) ?: emptySet())
            .filter { it.substringBefore(SEP) != id }
            .toMutableSet()
        entries.add("$id$SEP$name")
        // Both keys are written in one edit, so a hidden category is also dropped from the pins.
        // The pins are read from prefs before this edit applies.
        p.edit()
            .putStringSet(key(kind, "hidden"), entries)
            .putString(key(kind, "pinned"), pinnedIds(ctx, kind).filter { it != id }.joinToString(SEP))
            .apply()
    }

    /**
     * Vuelve a mostrar (des-oculta) las [items] indicadas, agrupadas por su tipo.
     * [items] debe traer el `kind` ("live"/"movie"/"series") de cada una en su campo `kind`.
     */
    fun unhide(ctx: Context, items: Collection<Hidden>) {
        val p = prefs(ctx)
        // One editor collects the updates for every kind and is applied once. Each kind's
        // remaining set is computed from the stored values, not from the editor.
        val editor = p.edit()
        items.groupBy { it.kind }.forEach { (kind, group) ->
            val ids = group.map { it.id }.toHashSet()
            val remaining = (p.getStringSet(key(kind, "hidden"), emptySet()) ?: emptySet())
                .filter { it.substringBefore(SEP) !in ids }
                .toSet()
            editor.putStringSet(key(kind, "hidden"), remaining)
        }
        editor.apply()
    }

    /** Una categoría oculta: tipo de contenido, id y nombre para mostrar. */
    data class Hidden(val kind: String, val id: String, val name: String)

    /** Todas las categorías ocultas de todos los tipos, con su nombre, ordenadas por nombre dentro de cada tipo. */
    fun allHidden(ctx: Context): List<Hidden> = listOf(LIVE, MOVIE, SERIES).flatMap { kind ->
        val entries = prefs(ctx).getStringSet(key(kind, "hidden"), emptySet()) ?: emptySet()
        entries.map { entry ->
            val id = entry.substringBefore(SEP)
            // The fallback argument makes an entry without a separator use the whole entry as its
            // name.
            val name = entry.substringAfter(SEP, entry)
            Hidden(kind, id, name)
        }.sortedBy { it.name.lowercase() }
    }

    /** Fija (o desfija) una categoría. Las recién fijadas van al principio. */
    fun togglePin(ctx: Context, kind: String, id: String) {
        if (!isManageable(id)) return
        val list = pinnedIds(ctx, kind)
        // New pins are prepended: with pins [a, b], toggling c gives [c, a, b], and toggling a
        // after that gives [c, b].
        val updated = if (id in list) list - id else listOf(id) + list
        prefs(ctx).edit().putString(key(kind, "pinned"), updated.joinToString(SEP)).apply()
    }

    /**
     * Aplica las preferencias del usuario sobre la lista cruda de categorías:
     * quita las ocultas y reordena colocando primero las fijadas (en su orden de fijado).
     */
    fun arrange(ctx: Context, kind: String, categories: List<Category>): List<Category> =
        arrange(categories, hiddenIds(ctx, kind), pinnedIds(ctx, kind))

    /**
     * For categories [A, B, C, D], hidden {B} and pinned [D, X, A], the visible list is [A, C, D].
     * The pinned items are [D, A], because X is absent and hidden ones never match. The result is
     * [D, A, C].
     */
    internal fun arrange(categories: List<Category>, hidden: Set<String>, pinned: List<String>): List<Category> {
        val visible = categories.filter { it.id !in hidden }
        if (pinned.isEmpty()) return visible
        val byId = visible.associateBy { it.id }
        val pinnedItems = pinned.mapNotNull { byId[it] }
        val pinnedIdSet = pinnedItems.map { it.id }.toHashSet()
        return pinnedItems + visible.filter { it.id !in pinnedIdSet }
    }
}

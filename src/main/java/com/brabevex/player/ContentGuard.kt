/*
 * Decides which categories and titles are hidden. It does this by combining three sources:
 * categories hidden in CategoryPrefs, adult category ids learned from category names, and a kids
 * whitelist that is also learned from names. remember grows these per-profile stored sets from
 * each fetched category list. current then turns them into a Filter for the active parental and
 * kids settings. visibleChannels chains both steps for a live bundle.
 */
package com.brabevex.player

import android.content.Context

/** Categorías XXX ocultas con el control parental y, separadas, las que el modo niños deja visibles. */
object ContentGuard {
    private const val PREFS = "m327_adult_categories"

    /** Filtro de contenido: categorías ocultas por tipo, nombres adultos con el
     *  control parental y, con el modo niños activo, sólo la lista blanca. */
    class Filter(
        val parental: Boolean,
        private val blocked: Map<MediaKind, Set<String>>,
        /** null = modo niños apagado; si no, lista blanca de categorías por tipo. */
        private val kids: Map<MediaKind, Set<String>>? = null,
    ) {
        val kidsOnly: Boolean get() = kids != null
        /**
         * The filter is inactive only if every check is off and no kind has hidden categories;
         * visibleChannels then returns the list untouched.
         */
        val active: Boolean get() = parental || kidsOnly || blocked.values.any { it.isNotEmpty() }
        fun allows(kind: MediaKind, categoryId: String, name: String): Boolean {
            // Checks run in order. An explicitly hidden category and an adult name both reject the
            // item before the kids whitelist is consulted.
            if (blocked[kind].orEmpty().contains(categoryId)) return false
            if (parental && ParentalControl.isAdultName(name)) return false
            // With kids on, a LIVE channel in category "5" passes only if "5" is in the LIVE
            // whitelist and KidsBlocklist does not block its name.
            val whitelist = kids ?: return true
            // Con modo niños: la categoría debe estar en la lista blanca y el título no estar bloqueado.
            return categoryId in whitelist[kind].orEmpty() && !KidsBlocklist.blocks(name)
        }
        fun allows(item: MediaItemX) = allows(item.kind, item.categoryId, item.name)
        fun allows(channel: Channel) = allows(MediaKind.LIVE, channel.categoryId, channel.name)
    }

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A blank profile id maps to "legacy", so data stored before profiles existed still has a
     * stable key.
     */
    private fun key(kind: MediaKind) = "${Session.profileId.ifBlank { "legacy" }}:${kind.name}"
    private fun kidsKey(kind: MediaKind) = "${Session.profileId.ifBlank { "legacy" }}:KIDS:${kind.name}"
    fun prefsKind(kind: MediaKind) = when (kind) {
        MediaKind.LIVE -> "live"
        MediaKind.MOVIE -> "movie"
        MediaKind.SERIES -> "series"
    }
    fun hidesAdult(ctx: Context) = ParentalControl.isEnabled(ctx) || KidsMode.isActive(ctx)
    /**
     * In kids mode every non-kids name is blocked, whether or not parental control is on.
     */
    fun blocksCategoryName(ctx: Context, name: String): Boolean =
        if (KidsMode.isActive(ctx)) !KidsMode.isKidsName(name)
        else ParentalControl.isEnabled(ctx) && ParentalControl.isAdultName(name)

    fun remember(ctx: Context, kind: MediaKind, categories: List<Category>) {
        val adultIds = categories
            .filter { ParentalControl.isAdultName(it.name) }
            .mapTo(HashSet()) { it.id }
        if (adultIds.isNotEmpty()) {
            val known = adultCategoryIds(ctx, kind)
            if (!known.containsAll(adultIds)) {
                // The stored set is copied into a new HashSet before the merge, rather than
                // mutating the set returned by getStringSet. Adult ids are only ever added here,
                // never removed.
                prefs(ctx).edit().putStringSet(key(kind), HashSet(known).also { it.addAll(adultIds) }).apply()
            }
        }

        // This runs first, so the set read below already includes the kids-named categories just
        // added.
        rememberKids(ctx, kind, categories.filter { KidsMode.isKidsName(it.name) }.mapTo(HashSet()) { it.id })
        if (categories.isNotEmpty()) {
            // Categorías de la lista blanca cuyo nombre ya no es de niños: se quitan.
            val current = kidsCategoryIds(ctx, kind)
            // A category still in the whitelist but now carrying a non-kids name is removed. This
            // is the only path that shrinks the whitelist.
            val renamed = categories
                .filter { it.id in current && !KidsMode.isKidsName(it.name) }
                .mapTo(HashSet()) { it.id }
            if (renamed.isNotEmpty()) {
                prefs(ctx).edit()
                    .putStringSet(kidsKey(kind), HashSet(current - renamed))
                    .apply()
            }
        }
    }

    /** Amplía la lista blanca de niños con estos ids; nunca la achica. */
    fun rememberKids(ctx: Context, kind: MediaKind, ids: Set<String>) {
        if (ids.isEmpty()) return
        val existing = kidsCategoryIds(ctx, kind)
        if (!existing.containsAll(ids)) {
            prefs(ctx).edit().putStringSet(kidsKey(kind), HashSet(existing).also { it.addAll(ids) }).apply()
        }
    }

    fun adultCategoryIds(ctx: Context, kind: MediaKind): Set<String> =
        prefs(ctx).getStringSet(key(kind), emptySet()).orEmpty()
    fun kidsCategoryIds(ctx: Context, kind: MediaKind): Set<String> =
        prefs(ctx).getStringSet(kidsKey(kind), emptySet()).orEmpty()

    fun current(ctx: Context): Filter {
        val kidsOn = KidsMode.isActive(ctx)
        // Kids mode also switches parental on, so adult names and learned adult ids stay hidden in
        // kids mode.
        val parental = ParentalControl.isEnabled(ctx) || kidsOn
        val blocked = MediaKind.values().associateWith { kind ->
            val hidden = CategoryPrefs.hiddenIds(ctx, prefsKind(kind)).toMutableSet()
            if (parental) hidden += adultCategoryIds(ctx, kind)
            hidden.toSet()
        }
        // kids stays null when kids mode is off, which makes Filter skip the whitelist check
        // entirely.
        val kids = if (kidsOn) MediaKind.values().associateWith { kidsCategoryIds(ctx, it) } else null
        return Filter(parental, blocked, kids)
    }

    fun visibleChannels(ctx: Context, bundle: LiveChannelCache.Bundle): List<Channel> {
        // Stores learned ids from this bundle before current reads them, so new adult or kids
        // categories apply on the same call.
        remember(ctx, MediaKind.LIVE, bundle.categories)
        val guard = current(ctx)
        if (!guard.active) return bundle.channels
        // Adult category names are also checked directly in this bundle, so this does not depend
        // only on the stored ids.
        val adultCategories = if (guard.parental)
            bundle.categories.filter { ParentalControl.isAdultName(it.name) }.mapTo(HashSet()) { it.id }
        else emptySet()
        return bundle.channels.filter { it.categoryId !in adultCategories && guard.allows(it) }
    }
}

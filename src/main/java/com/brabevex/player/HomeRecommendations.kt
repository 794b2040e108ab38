/*
 * Builds a weighted taste profile from watch-history and favorite keys. It then sums those weights
 * per (kind, category) over the eligible catalog titles and returns up to 16 unseen titles from
 * the best-scoring categories. key() is the shared identity, so history and favorites must hold
 * strings in the same KIND:id form for anything to score.
 */
package com.brabevex.player

/**
 * Ranks catalog titles by how strongly their (kind, category) matches a taste profile
 * built from watch history and favorites, skipping titles already in that profile.
 */
object HomeRecommendations {
    /** Stable identity for a (kind, id) pair, shared by history and favorites keys. */
    fun key(item: MediaItemX): String = "${item.kind.name}:${item.id}"

    fun pick(
        catalog: List<MediaItemX>,
        history: List<String>,
        favorites: Set<String>,
        /** Content-rating gate (family mode); callers without parental control keep the
         *  default true. Applied before dedupe so the taste index never sees blocked titles. */
        allows: (MediaItemX) -> Boolean = { true },
    ): List<MediaItemX> {
        if (history.isEmpty() && favorites.isEmpty()) return emptyList()

        // Weighted taste profile: each favorite weighs 4, and recency within history
        // decays from 8 down to a floor of 1, so every recent watch still counts.
        val profile = mutableMapOf<String, Int>()
        favorites.forEach { profile[it] = 4 }
        // Example: history [A, B, A] with A also a favorite gives A = 4 + 8 = 12 and B = 7; the
        // ninth distinct entry onward adds only 1.
        history.distinct().forEachIndexed { i, k -> profile[k] = (profile[k] ?: 0) + maxOf(8 - i, 1) }

        val candidates = catalog
            .asSequence()
            // Skip live channels and uncategorized or internal ("__") categories.
            .filter { it.kind != MediaKind.LIVE && it.categoryId.isNotBlank() && !it.categoryId.startsWith("__") }
            .filter(allows)
            .distinctBy { key(it) }
            .toList()

        // Category affinity from the profile entries that are present in the catalog.
        val affinity = HashMap<Pair<MediaKind, String>, Int>()
        // Only profile titles that survive the candidate filters add weight, so a watched or
        // favorite title absent from the catalog contributes nothing.
        for (c in candidates) {
            val w = profile[key(c)] ?: continue
            val k = c.kind to c.categoryId
            affinity[k] = (affinity[k] ?: 0) + w
        }

        // The sort is stable, so titles in equally weighted categories keep their catalog order.
        return candidates.asSequence()
            .filter { key(it) !in profile }
            .filter { (it.kind to it.categoryId) in affinity }
            .sortedByDescending { affinity[it.kind to it.categoryId] }
            .take(16)
            .toList()
    }
}

/*
 * Filters a channel list in two passes. The first pass drops blocked categories, adult names under
 * parental control, and channels outside the kids allow list. The second pass narrows by category
 * and a case-insensitive name search, checking for coroutine cancellation as it goes.
 */
package com.brabevex.player

import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal class ApplyFiltersResult(
    private val blockedCategories: HashSet<String>?,
    private val allSource: List<Channel>,
    private val category: String,
    private val needle: String,
    private val parental: Boolean,
    private val kidsAllowed: HashSet<String>?,
    private val favoriteIds: Set<String>,
) {
    suspend fun compute(): List<Channel> {
        val blocked = blockedCategories
        // The first pass is skipped only when there is nothing to drop: no blocked set, no parental
        // control and no kids allow list.
        val source = if (blocked == null && !parental && kidsAllowed == null) allSource else {
            allSource.filter { channel ->
                (blocked == null || !blocked.contains(channel.categoryId)) &&
                    (!parental || !ParentalControl.isAdultName(channel.name)) &&
                    (kidsAllowed == null ||
                        kidsAllowed.contains(channel.categoryId) && !KidsBlocklist.blocks(channel.name))
            }
        }
        // With no category and no search text, the first-pass list is returned directly.
        if (category.isEmpty() && needle.isEmpty()) {
            return source
        }
        val context = coroutineContext
        return buildList {
            source.forEachIndexed { index, channel ->
                // Check for cancellation every 256 channels
                if (index and 0xff == 0) {
                    context.ensureActive()
                }
                // The special value "__favs" matches channels whose id is in favoriteIds, and an
                // empty category matches everything.
                val inCategory = when (category) {
                    "" -> true
                    "__favs" -> channel.id in favoriteIds
                    else -> channel.categoryId == category
                }
                if (inCategory && (needle.isEmpty() || channel.name.contains(needle, ignoreCase = true))) {
                    add(channel)
                }
            }
        }
    }
}

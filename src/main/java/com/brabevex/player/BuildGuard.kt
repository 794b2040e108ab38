/*
 * Saves the categories under the series or movie kind and returns the filter now in force. It
 * aborts once this activity stops owning Home.
 */
package com.brabevex.player

import java.util.concurrent.CancellationException

/** Records the categories for the current kind and returns the active content filter; aborts if Home changed. */
private fun HomeActivity.buildGuard(isSeries: Boolean, categories: List<Category>): ContentGuard.Filter {
    // Inside a coroutine this counts as cancellation rather than failure, so the load stops
    // without an error.
    if (!ownsHome()) throw CancellationException("Home changed")
    ContentGuard.remember(this, if (isSeries) MediaKind.SERIES else MediaKind.MOVIE, categories)
    return ContentGuard.current(this)
}

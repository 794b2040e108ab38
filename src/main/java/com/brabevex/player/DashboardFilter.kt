/*
 * Stores the live categories in ContentGuard and returns its current filter, cancelling instead if
 * home ownership or the session server changed.
 */
package com.brabevex.player

import java.util.concurrent.CancellationException

    internal suspend fun HomeActivity.dashboardFilter(server: String, categories: List<Category>): ContentGuard.Filter {
        if (!ownsHome() || Session.server != server) throw CancellationException("Home changed")
        ContentGuard.remember(this, MediaKind.LIVE, categories)
        return ContentGuard.current(this)
    }

/*
 * Refreshes the dashboard channels first; in home mode it then shows a reusable snapshot if one
 * exists.
 */
package com.brabevex.player

/**
 * Loads the dashboard channels, then shows a reusable snapshot when the
 * current mode is home.
 */
internal suspend fun HomeActivity.loadDashboard(accountKey: String) {
    loadDashboardChannels(accountKey)

    if (contentMode == "home") {
        // With no reusable snapshot, the screen keeps what it already shows.
        reusableSnapshot()?.let { showSnapshot(it) }
    }
}

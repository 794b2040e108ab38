/*
 * A variant of the dashboard load that picks its snapshot through snapshotForMode.
 */
package com.brabevex.player

/**
 * Loads the dashboard channels, then shows the snapshot for the current mode
 * if this Activity still owns Home and the mode is home.
 */
private suspend fun HomeActivity.loadJobDashboard(accountKey: String) {
    loadDashboardChannels(accountKey)
    // Checked after the suspending load, because Home or the mode may have changed while it ran.
    if (!ownsHome() || contentMode != "home") return
    snapshotForMode()?.let { showSnapshot(it) }
}

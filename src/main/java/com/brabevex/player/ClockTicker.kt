/*
 * Refreshes the home clock on a self-repeating schedule on the activity's handler.
 */
package com.brabevex.player

/** Posts [updateHomeClock] every 30s and reposts itself on [HomeActivity.clockHandler]. */
private class ClockTicker(private val activity: HomeActivity) : Runnable {
    override fun run() {
        activity.updateHomeClock()
        // Reposting this same instance keeps a single chain alive, so removing this runnable's
        // callbacks from clockHandler stops the ticking.
        activity.clockHandler.postDelayed(this, 30_000)
    }
}

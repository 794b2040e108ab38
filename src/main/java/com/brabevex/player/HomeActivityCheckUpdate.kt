/*
 * Checks for an app update and hands any result to UpdateFlow; a null result ends quietly.
 */
package com.brabevex.player

/**
 * Update check on the home screen. If an update is found, it is offered
 * through [UpdateFlow].
 */
internal suspend fun HomeActivity.checkForUpdate() {
    val info = Updater.check() ?: return
    UpdateFlow.offer(this, info)
}

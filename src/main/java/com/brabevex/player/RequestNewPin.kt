/*
 * Delegates to the settings screen's new-PIN request when it is invoked.
 */
package com.brabevex.player

internal class RequestNewPin(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.requestNewPin()
    }
}

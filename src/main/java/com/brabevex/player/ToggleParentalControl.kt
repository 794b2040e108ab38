/*
 * Enabled is the state captured at construction, and invoking the object sets the opposite state.
 */
package com.brabevex.player

internal class ToggleParentalControl(
    private val activity: SettingsActivity,
    private val enabled: Boolean,
) : () -> Unit {
    override fun invoke() {
        ParentalControl.setEnabled(activity, !enabled)
        activity.updateParentalValue()
    }
}

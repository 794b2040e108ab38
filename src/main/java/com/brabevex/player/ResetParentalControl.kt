/*
 * Clears parental control and refreshes its displayed value, unless any family profile is marked
 * kids. In that case only an explanatory dialog is shown and nothing changes.
 */
package com.brabevex.player

import androidx.appcompat.app.AlertDialog

internal class ResetParentalControl(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        if (FamilyProfiles.list(activity).any { it.kids }) {
            // hay perfiles infantiles: el control parental se mantiene
            AlertDialog.Builder(activity)
                .setMessage(R.string.family_keep_pin)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        ParentalControl.clear(activity)
        activity.updateParentalValue()
    }
}

/*
 * Asks for confirmation before logging out. On yes, it clears the session, opens the login screen
 * as a fresh task and closes settings. No leaves everything unchanged.
 */
package com.brabevex.player

import android.content.Intent
import androidx.appcompat.app.AlertDialog

internal class LogoutConfirm(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        AlertDialog.Builder(activity)
            .setMessage(R.string.logout_confirm)
            .setPositiveButton(R.string.yes) { _, _ ->
                Session.clear(activity)
                // Using CLEAR_TASK together with NEW_TASK drops the existing back stack, so Back
                // cannot return to screens from the ended session.
                activity.startActivity(
                    Intent(activity, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                activity.finish()
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }
}

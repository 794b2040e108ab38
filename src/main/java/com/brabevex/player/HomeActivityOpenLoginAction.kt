/*
 * Starts the login screen with the reauth extra set to true whenever invoked.
 */
package com.brabevex.player

import android.content.Intent

class HomeActivityOpenLoginAction(
    private val activity: HomeActivity,
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, LoginActivity::class.java).putExtra("reauth", true))
    }
}

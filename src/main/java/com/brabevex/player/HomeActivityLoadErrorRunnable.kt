/*
 * Runnable that switches the home screen into its failed-load state, replacing the spinner with a
 * retry message and focusing it.
 */
package com.brabevex.player

import android.view.View

class HomeActivityLoadErrorRunnable(
    private val activity: HomeActivity,
) : Runnable {
    override fun run() {
        // The binding is lateinit; skip when it has not been set yet.
        if (activity.ownsHome() && !activity.isFinishing && runCatching { activity.binding }.isSuccess) {
            activity.hideSyncOverlay()
            activity.binding.loading.visibility = View.GONE
            activity.binding.empty.setText(R.string.load_failed_retry)
            activity.binding.empty.visibility = View.VISIBLE
            activity.binding.empty.requestFocus()
        }
    }
}

/*
 * Hides the given container on every bind; the activity argument is unused.
 */
package com.brabevex.player

import android.app.Activity
import android.view.View
import android.widget.FrameLayout

object DistributionUi {
    fun bind(activity: Activity, container: FrameLayout) {
        container.visibility = View.GONE
    }
}

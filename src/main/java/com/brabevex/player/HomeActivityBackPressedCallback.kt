/*
 * Double-press-to-exit handler for back: a second press within two seconds ends the task,
 * otherwise a toast asks to press again.
 */
package com.brabevex.player

import android.os.SystemClock
import android.widget.Toast
import androidx.activity.OnBackPressedCallback

class HomeActivityBackPressedCallback(
    private val activity: HomeActivity,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val now = SystemClock.elapsedRealtime()
        // Elapsed realtime is unaffected by wall-clock changes; presses at 10000 and 11500 ms
        // exit, at 10000 and 12500 ms they don't.
        if (now - activity.lastBackPressedAt <= 2000L) {
            activity.lastBackPressedAt = 0L
            activity.finishAndRemoveTask()
        } else {
            activity.lastBackPressedAt = now
            Toast.makeText(activity, R.string.back_again_exit, Toast.LENGTH_SHORT).show()
        }
    }
}

package com.brabevex.player

import android.widget.Toast

/**
 * A null result from Updater.check is treated as up to date and only shows a toast. Any other
 * result is handed to UpdateFlow.
 */
internal suspend fun checkForUpdate(activity: SettingsActivity) {
    val info = Updater.check()
    if (info == null) {
        Toast.makeText(activity, R.string.up_to_date, Toast.LENGTH_SHORT).show()
        return
    }
    // La descarga/instalación la gestiona UpdateFlow.
    UpdateFlow.offer(activity, info)
}

/*
 * Shows an update offer in a dialog and, when the user accepts, runs one download on the
 * activity's coroutine scope and passes the resulting uri to the installer. A shared volatile flag
 * turns further taps into a short toast while a download is running. The flag is cleared in a
 * finally block, so success, failure or cancellation all allow a new attempt.
 */
package com.brabevex.player

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * UpdateFlow — caminho de UI do auto-update: oferece a atualização num diálogo
 * e, se aceita, baixa o .apk e abre o instalador.
 */
object UpdateFlow {

    /** Download já em curso — bloqueia o "Atualizar" duplicado/reentrante. */
    @Volatile private var downloading = false

    fun offer(activity: AppCompatActivity, update: Update) {
        // Showing a dialog on a finishing or destroyed activity fails, so the offer is dropped
        // instead.
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_title, update.versionName))
            .setMessage(update.changelog.ifBlank {
                activity.getString(R.string.update_generic)
            })
            .setPositiveButton(R.string.update_now) { _, _ -> download(activity, update) }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    private fun download(activity: AppCompatActivity, update: Update) {
        if (downloading) {
            Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_SHORT).show()
            return
        }
        // The flag is set before launching, so a second tap that arrives before the coroutine
        // starts is still rejected.
        downloading = true
        Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_LONG).show()
        // The failure toast uses the application context rather than the activity.
        val app = activity.applicationContext
        // Escopo da Activity: cancela o download se a tela fechar.
        activity.lifecycleScope.launch {
            try {
                val apk = Updater.download(app, update)
                if (apk != null) Updater.install(activity, apk)
                else Toast.makeText(app, R.string.update_failed, Toast.LENGTH_LONG).show()
            } finally {
                downloading = false
            }
        }
    }
}

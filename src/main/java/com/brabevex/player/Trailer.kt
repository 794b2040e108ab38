/*
 * Opens a trailer by its YouTube key, first in the YouTube app, then in the browser, and last
 * shows a toast. A blank key or active kids mode opens nothing.
 */
package com.brabevex.player

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Abrir el tráiler de YouTube de un título. En modo Niños el tráiler no se abre. */
object Trailer {

    /** true si el tráiler está permitido: no hay modo Niños activo. */
    fun allowed(activity: Activity): Boolean = !KidsMode.isActive(activity)

    /** Abre un tráiler. Sin app de YouTube cae al navegador; si tampoco hay, avisa. */
    fun open(activity: Activity, key: String) {
        // This returns silently, with no toast.
        if (key.isBlank() || !allowed(activity)) return
        val app = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$key"))
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$key"))
        try {
            // Only ActivityNotFoundException moves on to the next fallback; other exceptions
            // propagate.
            activity.startActivity(app)
        } catch (_: ActivityNotFoundException) {
            try {
                activity.startActivity(web)
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.trailer_needs_youtube, Toast.LENGTH_LONG).show()
            }
        }
    }
}

/*
 * Records the playing channel id in a per-profile preference store so that a later launch can
 * resume it. playing and pending write the id, stopped clears it only for the activity that wrote
 * it, and claim consumes it and asks Home43Policy whether to resume directly or ask first.
 */
package com.brabevex.player

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

object Home43Startup {
    data class Target(val id: String, val ask: Boolean)

    private const val PLAYING = "home43_playing"
    private const val AUTO = "home43_auto"
    private val gate = Home43Policy()
    /**
     * A non-null owner also makes claim return null.
     */
    private var owner: Activity? = null

    fun redirectRestoredLive(restoring: Boolean): Boolean = gate.redirectRestoredLive(restoring)
    private fun store(ctx: Context): SharedPreferences? =
        ProfileDataScope.personalStore(ctx, "m327_channel_history")

    fun enabled(ctx: Context): Boolean = store(ctx)?.getBoolean(AUTO, false) == true

    /**
     * Reads the flag before writing its inverse, and does nothing when there is no store.
     */
    fun toggle(ctx: Context) = store(ctx)?.edit()?.putBoolean(AUTO, !enabled(ctx))?.apply()

    fun pending(ctx: Context, id: String) {
        store(ctx)?.edit()?.putString(PLAYING, id)?.apply()
    }

    fun playing(activity: Activity, id: String) {
        if (id.isBlank() || activity.isFinishing) return
        owner = activity
        store(activity)?.edit()?.putString(PLAYING, id)?.apply()
    }

    fun stopped(activity: Activity) {
        // The identity check means an older activity that stops after another one took over leaves
        // the record intact.
        if (owner !== activity) return
        owner = null
        store(activity)?.edit()?.remove(PLAYING)?.apply()
    }

    // The pending id is consumed once; the current channel is resumed only if it matches it.
    fun claim(ctx: HomeActivity, normalLaunch: Boolean): Target? {
        val data = store(ctx) ?: return null
        val pendingId = data.getString(PLAYING, null)
        val needed = ProfilePickerActivity.needed(ctx)
        val action = gate.claim(!needed, enabled(ctx), pendingId != null)
        if (action == Home43Policy.Action.NONE || !normalLaunch || owner != null) return null
        if (pendingId != null) data.edit().remove(PLAYING).apply()
        val id = data.getString("current", null) ?: return null
        // With pending "a" and current "b" this returns null, and the pending id has already been
        // removed.
        if (id.isBlank() || (pendingId != null && id != pendingId)) return null
        return Target(id, action == Home43Policy.Action.ASK)
    }
}

/*
 * Reads the service expiry through a per-profile SharedPreferences cache and calls the panel only
 * when the entry is stale and the panel is not blocked.
 */
package com.brabevex.player

import android.content.Context

/**
 * Vencimiento del servicio, cacheado 1 h.
 */
internal suspend fun cachedExpiry(activity: SettingsActivity, credentials: ServiceCredentials): String? {
    val prefs = activity.getSharedPreferences("m327_expiry_cache", Context.MODE_PRIVATE)
    // The password is not part of the key, so a password change alone reuses the cached entry.
    val key = "${credentials.profileId}:${credentials.user.hashCode()}"
    // Fresh means 0 to 3,599,999 ms old; checked 30 minutes ago gives 1,800,000, so fresh. A
    // missing timestamp (0) or a future one is stale.
    val fresh = System.currentTimeMillis() - prefs.getLong("$key:checked", 0L) in 0L until 3_600_000L
    if (fresh) return prefs.getString(key, null)
    // respeta un veto vigente del mismo panel: no se le hace otra petición
    if (PanelGuard.isBlocked(credentials.server)) return null
    val info = XtreamApi.expiry(credentials.server, credentials.user, credentials.pass)
    // si el panel quedó vetado durante esta llamada, no se cachea el resultado
    if (!PanelGuard.isBlocked(credentials.server)) {
        prefs.edit().putString(key, info).putLong("$key:checked", System.currentTimeMillis()).apply()
    }
    return info
}

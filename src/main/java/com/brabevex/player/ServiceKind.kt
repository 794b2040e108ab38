/*
 * Decides whether a server URL gets the pro or the regular service label. labelFor normalizes the
 * URL and checks the pro list, then the regular list, both read from shared preferences. It then
 * falls back to a host-name test and otherwise defaults to REGULAR. isAutoName tells callers
 * whether a name is one of these two generated labels.
 */
package com.brabevex.player

import android.content.Context
import android.content.SharedPreferences

object ServiceKind {
    const val PRO = "Orbe Pro"
    const val REGULAR = "Orbe"

    fun labelFor(context: Context, serverUrl: String): String {
        val normalized = ServiceProfiles.normalizeServer(serverUrl)
        if (normalized.isBlank()) return REGULAR
        val groups = groups(context)
        // Pro is checked first, so a server listed in both groups is labeled PRO. With the
        // fallback, both groups hold the same list, so any listed server becomes PRO.
        if (groups.pro.any { same(it, normalized) }) return PRO
        if (groups.regular.any { same(it, normalized) }) return REGULAR
        if (looksPro(normalized)) return PRO
        return REGULAR
    }

    fun isAutoName(name: String): Boolean {
        val value = name.trim()
        return value.equals(PRO, ignoreCase = true) || value.equals(REGULAR, ignoreCase = true)
    }

    private fun looksPro(server: String): Boolean {
        val host = server.substringAfter("://").substringBefore('/').substringBefore(':')
        return host.contains("m327pro", ignoreCase = true) ||
            host.startsWith("m327.pro", ignoreCase = true)
    }

    /**
     * Stored entries are normalized on every comparison, so raw stored forms still match.
     */
    private fun same(listed: String, server: String): Boolean =
        ServiceProfiles.normalizeServer(listed).equals(server, ignoreCase = true)

    private fun groups(context: Context): Groups {
        val prefs = context.getSharedPreferences("m327_config", Context.MODE_PRIVATE)
        val pro = serversFrom(prefs, "servers_pro")
        val regular = serversFrom(prefs, "servers_regular")
        if (pro.isEmpty() && regular.isEmpty()) {
            // Nothing configured: fall back to the built-in server list for both groups.
            val server = "http://portal.example"
            return Groups(
                server.split("|").filter { it.startsWith("http") },
                server.split("|").filter { it.startsWith("http") }
            )
        }
        return Groups(pro, regular)
    }

    /**
     * Values are pipe-separated. Pieces not starting with "http", including empty ones, are
     * dropped, so a missing key yields an empty list.
     */
    private fun serversFrom(
        prefs: SharedPreferences,
        key: String
    ): List<String> =
        prefs.getString(key, "").orEmpty()
            .split("|")
            .filter { it.startsWith("http") }

    private data class Groups(val pro: List<String>, val regular: List<String>)
}

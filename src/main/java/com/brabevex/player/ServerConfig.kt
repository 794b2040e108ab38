/*
 * Builds lists of candidate server base URLs for login from three sources in order: a freshly
 * fetched remote list, a copy saved in shared preferences, and a built-in fallback. fetchRemote
 * parses three JSON arrays into ServerGroups. cache writes them joined with "|" plus a timestamp,
 * and cached reads them back. servers and serverGroups both fetch first, cache on success, and
 * then narrow the result by service type. resolveLogin and resolveLoginAnyService pass those
 * groups to LoginResolver with an Xtream login probe under a 45-second cap. activeUnavailable and
 * findVerifiedAlternative re-check the current server or look for another host, and stop whenever
 * PanelGuard reports a block.
 */
package com.brabevex.player

import android.content.Context
import android.os.Build
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

object ServerConfig {
    private const val PREFS = "m327_config"
    private const val KEY_SERVERS = "servers"
    private const val KEY_SERVERS_REGULAR = "servers_regular"
    private const val KEY_SERVERS_PRO = "servers_pro"
    private const val KEY_UPDATED = "servers_updated"

    /**
     * The all list alone decides whether a fetched or cached result counts as non-empty.
     */
    internal data class ServerGroups(
        val all: List<String>,
        val pro: List<String>,
        val regular: List<String>
    )

    suspend fun servers(ctx: Context, serviceType: String = "xtream"): List<String> = withContext(Dispatchers.IO) {
        val remote = fetchRemote()
        /**
         * A null remote and an empty all list both take the cache path. The pro and regular lists
         * are not checked here.
         */
        if (!remote?.all.isNullOrEmpty()) {
            cache(ctx, remote!!)
            // If the chosen subset is empty, for example "m327_pro" with no pro entries, the same
            // subset of the fallback is used instead.
            select(remote, serviceType).ifEmpty { select(fallbackGroups(), serviceType) }
        } else {
            select(cached(ctx), serviceType).ifEmpty { select(fallbackGroups(), serviceType) }
        }
    }

    internal suspend fun serverGroups(ctx: Context, serviceType: String): List<List<String>> {
        return withContext(Dispatchers.IO) {
            val remote = fetchRemote()?.takeIf { it.all.isNotEmpty() }
            if (remote != null) cache(ctx, remote)
            // Unlike servers, an empty cached all list falls straight through to the fallback
            // before any selection. Grouping and order are left to LoginCandidates.groups with the
            // device API level.
            val groups = remote ?: cached(ctx).takeIf { it.all.isNotEmpty() } ?: fallbackGroups()
            LoginCandidates.groups(groups.all, groups.pro, groups.regular, serviceType, Build.VERSION.SDK_INT)
        }
    }

    internal suspend fun fetchRemote(): ServerGroups? {
        return try {
            // A null response, a non-2xx status, malformed JSON or any other exception yields
            // null, which sends callers to the cache.
            val response = LoginNetwork.get("https://streamhost.example/api/app-config", "NoveraPlayer/4.3.2")
            if (response != null && response.code in 200..299) {
                val json = JSONObject(response.body)
                // The combined list uses the same "servers" key name as the cache, while the
                // subsets come from camelCase keys.
                ServerGroups(readServers(json, KEY_SERVERS), readServers(json, "serversPro"), readServers(json, "serversRegular"))
            } else null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a timeout or a cancelled caller stops the work
            // instead of being treated as a failed fetch.
            throw e
        } catch (_: Exception) {
            null
        }
    }

    internal fun cache(ctx: Context, groups: ServerGroups) {
        // Entries are joined with "|" and split on it again in cached. apply commits in the
        // background.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_SERVERS, groups.all.joinToString("|"))
            .putString(KEY_SERVERS_PRO, groups.pro.joinToString("|"))
            .putString(KEY_SERVERS_REGULAR, groups.regular.joinToString("|"))
            .putLong(KEY_UPDATED, System.currentTimeMillis())
            .apply()
    }

    internal fun cached(ctx: Context): ServerGroups {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Missing keys and fragments without the http prefix are dropped, so absent data gives
        // empty lists.
        fun values(name: String) = prefs.getString(name, "").orEmpty().split("|").filter { it.startsWith("http") }
        return ServerGroups(values(KEY_SERVERS), values(KEY_SERVERS_PRO), values(KEY_SERVERS_REGULAR))
    }

    internal fun preferredCachedServer(ctx: Context, profile: IptvServiceProfile): String? {
        val groups = cached(ctx)
        // Only the two m327 types have a cached pool. Any other type returns null without
        // consulting it.
        val cachedPool = when (profile.serviceType) {
            "m327" -> groups.regular
            "m327_pro" -> groups.pro
            else -> return null
        }
        return LoginCandidates.preferredOnSameHost(profile.serverUrl, cachedPool, Build.VERSION.SDK_INT)
    }

    internal fun fallbackGroups(): ServerGroups {
        // Splitting and filtering a single literal leaves one entry in each list, so all holds
        // that URL twice. resolveLogin and findVerifiedAlternative de-duplicate later.
        val pro = "http://tv.streamhost.example".split("|").filter { it.startsWith("http") }
        val regular = "http://tv.streamhost.example".split("|").filter { it.startsWith("http") }
        return ServerGroups(pro + regular, pro, regular)
    }

    suspend fun findWorking(
        ctx: Context,
        user: String,
        pass: String,
        serviceType: String = "xtream"
    ): String? = resolveLogin(ctx, user, pass, serviceType).server

    internal suspend fun resolveLogin(
        ctx: Context,
        user: String,
        pass: String,
        serviceType: String = "xtream"
    ): LoginResolution = withTimeoutOrNull(45000) {
        // Each group is normalized, cleared of blanks and de-duplicated on its own, so one server
        // may still appear in two groups.
        val groups = serverGroups(ctx, serviceType).map { group ->
            group.map(ServiceProfiles::normalizeServer).filter(String::isNotBlank).distinct()
        }
        // The up-front block check runs only when there is exactly one group. In that case a
        // blocked first server returns BLOCKED with 0 and nothing is probed.
        val singleServer = groups.singleOrNull()?.firstOrNull()
        if (singleServer != null && PanelGuard.isBlocked(singleServer)) {
            LoginResolution(null, LoginProbe.BLOCKED, 0)
        } else {
            LoginResolver.resolveGroups(groups) { s -> XtreamApi.probeLogin(s, user, pass) }
        }
    } ?: LoginResolution()

    internal suspend fun resolveLoginAnyService(
        ctx: Context,
        user: String,
        pass: String
    ): Pair<LoginResolution, String> = withTimeoutOrNull(45000) {
        // Pro is tried before regular. Only the first group LoginCandidates returns for each type
        // is kept, and types with no servers are removed before resolving.
        val groups = listOf("m327_pro", "m327").map { serviceType ->
            val raw = serverGroups(ctx, serviceType)
            val servers = raw.firstOrNull().orEmpty().map(ServiceProfiles::normalizeServer)
                .filter(String::isNotBlank).distinct()
            serviceType to servers
        }.filter { it.second.isNotEmpty() }
        val resolution = LoginResolver.resolveGroups(groups.map { it.second }) { s ->
            XtreamApi.probeLogin(s, user, pass)
        }
        // resolution.group indexes the filtered list, which maps it back to the service type that
        // succeeded. Any index outside that list gives "xtream".
        resolution to (groups.getOrNull(resolution.group)?.first ?: "xtream")
    } ?: (LoginResolution() to "xtream")

    // True only when both attempts fail to authenticate and the panel is not blocked.
    suspend fun activeUnavailable(base: String, user: String, pass: String): Boolean {
        // Example: the first check fails, the code waits 500 ms and retries, and it returns true
        // only after the second failure. A block seen before or after either check returns false.
        repeat(2) { attempt ->
            if (PanelGuard.isBlocked(base)) return false
            if (XtreamApi.authenticates(base, user, pass) || PanelGuard.isBlocked(base)) return false
            if (attempt == 0) delay(500)
        }
        return true
    }

    suspend fun findVerifiedAlternative(
        ctx: Context,
        user: String,
        pass: String,
        serviceType: String,
        currentServer: String,
        validator: suspend (String) -> Boolean
    ): String? {
        // Empty hosts and the current host are filtered out below, so only a different host can be
        // returned.
        val currentHost = PanelGuard.hostOf(ServiceProfiles.normalizeServer(currentServer))
        servers(ctx, serviceType)
            .map(ServiceProfiles::normalizeServer)
            .filter { PanelGuard.hostOf(it).let { host -> host.isNotEmpty() && host != currentHost } }
            .distinct()
            .forEach { base ->
                if (PanelGuard.isBlocked(currentServer)) return null
                // Servers are tried in order, and the first one that is unblocked, authenticates
                // and passes the caller's validator wins. A block on the current server at any
                // step ends the search with null.
                if (!PanelGuard.isBlocked(base) && XtreamApi.authenticates(base, user, pass) && validator(base)) return base
            }
        return null
    }

    /**
     * The m327 types return their subset directly. Other types are delegated to
     * LoginCandidates.select.
     */
    internal fun select(groups: ServerGroups, serviceType: String): List<String> =
        when (serviceType) {
            "m327" -> groups.regular
            "m327_pro" -> groups.pro
            else -> LoginCandidates.select(groups.all, groups.pro, groups.regular, serviceType)
        }

    private fun readServers(json: JSONObject, key: String): List<String> {
        val arr: JSONArray = json.optJSONArray(key) ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val s = arr.optString(i).trim().trimEnd('/')
            if (s.startsWith("http")) out.add(s)
        }
        return out.distinct()
    }
}

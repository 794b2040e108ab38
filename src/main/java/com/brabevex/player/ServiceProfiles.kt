/*
 * Keeps a list of IPTV service profiles as a JSON array in private shared preferences, together
 * with the id of the active profile. It also copies the active profile's credentials into the
 * older session preferences and into the in-memory Session. Every read goes through all(), which
 * parses the stored array again each time. Every change rewrites the whole array through write(),
 * and the synchronized methods keep these read-modify-write cycles from interleaving. Switching or
 * removing profiles also clears per-profile caches through ProfileDataScope, HomeMemoryCache and
 * Coil's memory cache.
 */
package com.brabevex.player

import android.content.Context
import coil.Coil
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object ServiceProfiles {
    private const val PREFS = "m327_service_profiles"
    private const val PROFILES = "profiles"
    private const val ACTIVE = "activeServiceId"

    /**
     * Does anything only when no profiles exist. It copies the three old session values into a
     * first profile, makes it active and moves the old per-profile data under the new id. If any
     * of the three values is blank, nothing is written, so the check runs again on each later
     * call.
     */
    @Synchronized fun ensureLegacyMigration(context: Context) {
        if (all(context).isNotEmpty()) return
        val sp = context.getSharedPreferences("m327_session", Context.MODE_PRIVATE)
        val user = sp.getString("u", "").orEmpty()
        val pass = sp.getString("p", "").orEmpty()
        val server = normalizeServer(sp.getString("s", "").orEmpty())
        if (user.isBlank() || pass.isBlank() || server.isBlank()) return
        val migrated = IptvServiceProfile(createStableId(), inferName(context, server), server, user, pass)
        write(context, listOf(migrated), migrated.id)
        ProfileDataScope.migrateLegacy(context, migrated.id)
    }

    fun all(context: Context): List<IptvServiceProfile> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PROFILES, "[]").orEmpty()
        // A corrupt or non-array string gives an empty list instead of an exception. Entries that
        // are not objects, or that decode to null, are skipped, so one bad entry does not drop the
        // others.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let(::decode)
            }
        }.getOrDefault(emptyList())
    }

    fun activeId(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(ACTIVE, "").orEmpty()

    fun active(context: Context): IptvServiceProfile? {
        ensureLegacyMigration(context)
        val profiles = all(context)
        val currentId = activeId(context)
        // If the stored id is blank or matches no profile, the first profile is promoted through
        // setActive. That also refreshes Session and the old session keys; with no profiles at
        // all, the result is null.
        val profile = profiles.firstOrNull { it.id == currentId }
            ?: profiles.firstOrNull()?.also { setActive(context, it.id) }
            ?: return null
        val automaticName = ServiceKind.labelFor(context, profile.serverUrl)
        // A name that ServiceKind treats as automatic is replaced by the current label for the
        // server and saved, so an automatic name follows server changes. Custom names are never
        // rewritten here.
        return if (ServiceKind.isAutoName(profile.displayName) &&
            !profile.displayName.equals(automaticName, ignoreCase = true)
        ) {
            profile.copy(displayName = automaticName).also { update(context, it) }
        } else profile
    }

    @Synchronized fun add(
        context: Context,
        displayName: String,
        serverUrl: String,
        username: String,
        password: String,
        serviceType: String = "xtream"
    ): IptvServiceProfile? {
        val profiles = all(context)
        val server = normalizeServer(serverUrl)
        if (profiles.any {
                normalizeServer(it.serverUrl) == server &&
                    it.username.trim().equals(username.trim(), ignoreCase = true)
            }) return null
        val stableId = RememberedFamily.afterLogin(
            context, serviceType, server, username, profiles
        )
        val profile = IptvServiceProfile(
            id = stableId,
            displayName = displayName.trim().ifBlank { inferName(context, server) },
            serverUrl = server,
            username = username.trim(),
            password = password,
            serviceType = serviceType
        )
        // The new profile becomes the active id only when none is stored. Only the stored id
        // changes here: Session and the old session keys are not touched until setActive is
        // called.
        write(context, profiles + profile, activeId(context).ifBlank { profile.id })
        return profile
    }

    @Synchronized fun replaceIdentity(
        context: Context,
        old: IptvServiceProfile,
        updated: IptvServiceProfile
    ) {
        val profiles = all(context)
        // Does nothing if the old id is absent or the new id is already taken, so no two entries
        // ever share an id.
        if (profiles.none { it.id == old.id } || profiles.any { it.id == updated.id }) return

        val activeAfter = activeId(context).let { if (it == old.id) updated.id else it }
        val newProfiles = profiles.map { profile ->
            if (profile.id == old.id) updated else profile
        }
        write(context, newProfiles, activeAfter)
        // Runs after write so that Session and the old session keys take the new identity. apply()
        // updates the in-memory preferences at once, so setActive finds the profile. Since the
        // stored id already equals the new one, setActive treats this as no switch and only clears
        // HomeMemoryCache.
        if (activeAfter == updated.id) setActive(context, activeAfter)
        ProfileDataScope.delete(context, old.id)
    }

    @Synchronized fun update(context: Context, profile: IptvServiceProfile) {
        val profiles = all(context).map {
            if (it.id == profile.id) profile else it
        }
        // A blank active id is filled with this profile's id; an existing one is kept.
        write(context, profiles, activeId(context).ifBlank { profile.id })
    }

    @Synchronized fun updateServer(context: Context, profileId: String, serverUrl: String): Boolean {
        val profile = all(context).find { it.id == profileId } ?: return false
        val updated = profile.copy(serverUrl = normalizeServer(serverUrl))
        update(context, updated)
        // Only the active profile's new server is pushed into Session and the old session keys.
        if (activeId(context) == profileId) {
            Session.activate(updated)
            writeLegacySession(context, updated)
        }
        return true
    }

    @Synchronized fun markSynced(context: Context, profileId: String) {
        val profile = all(context).find { it.id == profileId } ?: return
        update(context, profile.copy(lastSyncAt = System.currentTimeMillis()))
    }

    @Synchronized fun setActive(context: Context, profileId: String): Boolean {
        val profile = all(context).find { it.id == profileId } ?: return false
        val changed = activeId(context) != profile.id
        // commit() writes synchronously and returns whether it succeeded. On failure the method
        // returns false before changing Session or any cache.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(ACTIVE, profile.id).commit()
        ) return false
        Session.activate(profile)
        writeLegacySession(context, profile)
        // A real switch notifies ProfileDataScope and empties Coil's image memory cache, and any
        // Coil failure is swallowed. Re-selecting the same profile only clears HomeMemoryCache.
        if (changed) ProfileDataScope.changed() else HomeMemoryCache.clear()
        if (changed) runCatching { Coil.imageLoader(context).memoryCache?.clear() }
        return true
    }

    @Synchronized fun remove(context: Context, profileId: String): IptvServiceProfile? {
        val profiles = all(context).filterNot { it.id == profileId }
        ProfileDataScope.delete(context, profileId)
        // Removing the active profile promotes the first remaining one. Removing the last profile
        // leaves a blank id, so the else branch clears the old session keys and deactivates
        // Session.
        val nextId = if (activeId(context) == profileId) profiles.firstOrNull()?.id.orEmpty()
        else activeId(context)
        write(context, profiles, nextId)
        val next = profiles.find { it.id == nextId }
        if (next != null) {
            Session.activate(next)
            writeLegacySession(context, next)
        } else {
            context.getSharedPreferences("m327_session", Context.MODE_PRIVATE).edit().clear().commit()
            Session.deactivate()
        }
        HomeMemoryCache.clear()
        return next
    }

    @Synchronized fun clearAll(context: Context) {
        // Each profile is passed to RememberedFamily before its data is deleted. Then the whole
        // preferences file, active id included, is wiped.
        all(context).forEach { profile ->
            RememberedFamily.remember(context, profile)
            ProfileDataScope.delete(context, profile.id, true)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
    }

    fun normalizeServer(raw: String): String {
        val value = raw.trim().trimEnd('/')
        return when {
            value.isBlank() -> ""
            value.startsWith("http://", true) || value.startsWith("https://", true) -> value
            else -> "http://$value"
        }
    }

    private fun write(
        context: Context,
        profiles: List<IptvServiceProfile>,
        activeId: String
    ) {
        val array = JSONArray()
        profiles.forEach { array.put(encode(it)) }
        // apply() updates the in-memory values at once and writes to disk later, so a following
        // all() or activeId() already sees the new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(PROFILES, array.toString())
            .putString(ACTIVE, activeId)
            .apply()
    }

    private fun writeLegacySession(context: Context, profile: IptvServiceProfile) {
        context.getSharedPreferences("m327_session", Context.MODE_PRIVATE).edit()
            .putString("u", profile.username)
            .putString("p", profile.password)
            .putString("s", profile.serverUrl)
            .apply()
    }

    private fun encode(profile: IptvServiceProfile): JSONObject = JSONObject()
        .put("id", profile.id)
        .put("name", profile.displayName)
        .put("server", profile.serverUrl)
        .put("username", profile.username)
        .put("password", profile.password)
        .put("type", profile.serviceType)
        .put("createdAt", profile.createdAt)
        .put("lastSyncAt", profile.lastSyncAt)

    /**
     * Returns null for entries with a blank id or username. A missing type becomes "xtream" and
     * missing timestamps become 0, and the server is normalized on every read.
     */
    private fun decode(value: JSONObject): IptvServiceProfile? = IptvServiceProfile(
        id = value.optString("id"),
        displayName = value.optString("name"),
        serverUrl = normalizeServer(value.optString("server")),
        username = value.optString("username"),
        password = value.optString("password"),
        serviceType = value.optString("type", "xtream"),
        createdAt = value.optLong("createdAt"),
        lastSyncAt = value.optLong("lastSyncAt")
    ).takeIf { it.id.isNotBlank() && it.username.isNotBlank() }

    /**
     * Takes the first 16 hex characters of a random UUID with its dashes removed.
     */
    internal fun createStableId(): String =
        "profile_" + UUID.randomUUID().toString().replace("-", "").take(16)

    private fun inferName(context: Context, server: String) = ServiceKind.labelFor(context, server)
}

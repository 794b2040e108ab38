/*
 * Holds the current profile's id and credentials in memory and links logins to the stored
 * profiles. save() picks or creates the profile a login belongs to, stores it through
 * ServiceProfiles and writes the old session keys. restore() reloads the active profile.
 * ServiceProfiles also calls activate and deactivate whenever the active profile changes, so these
 * fields follow the stored state.
 */
package com.brabevex.player

import android.content.Context

object Session {
    /**
     * Readable anywhere, but changed only through activate and deactivate.
     */
    var profileId = ""; private set
    var user = ""; private set
    var pass = ""; private set
    var server = ""; private set

    fun save(ctx: Context, user: String, pass: String, server: String, serviceType: String = ""): Boolean {
        var target = ServiceProfiles.active(ctx)
        // Only these two service types get a fixed display name. For them, a profile with the same
        // type and trimmed username is reused before any other choice.
        val wellKnownName = when (serviceType) {
            "m327" -> "Novera"
            "m327_pro" -> "Novera Pro"
            else -> ""
        }
        if (wellKnownName.isNotEmpty()) {
            val existing = ServiceProfiles.all(ctx).firstOrNull { profile ->
                profile.serviceType == serviceType && profile.username.trim() == user.trim()
            }
            if (existing != null) {
                // An existing profile of this service type and user is reused and activated.
                if (existing.id != target?.id && !ServiceProfiles.setActive(ctx, existing.id)) {
                    return false
                }
                target = existing
            } else if (
                target != null && (target.username.trim() != user.trim() ||
                    target.serviceType == "m327" || target.serviceType == "m327_pro")
            ) {
                // Another user or a well-known service profile gets a new profile instead.
                target = null
            }
        }
        // add returns null for an existing server and username pair, which makes save fail.
        // Otherwise setActive makes the new profile active and loads it into memory.
        if (target == null) {
            val created = ServiceProfiles.add(
                ctx,
                displayName = wellKnownName,
                serverUrl = server,
                username = user,
                password = pass,
                serviceType = serviceType.ifBlank { "xtream" }
            ) ?: return false
            if (!ServiceProfiles.setActive(ctx, created.id)) return false
        } else {
            // A non-blank custom name is kept. A blank or automatic name is replaced by the fixed
            // name when there is one.
            val stableName = if (wellKnownName.isEmpty() || (target.displayName.isNotBlank() && !ServiceKind.isAutoName(target.displayName))) {
                target.displayName
            } else {
                wellKnownName
            }
            val updated = target.copy(
                serverUrl = ServiceProfiles.normalizeServer(server),
                serviceType = if (wellKnownName.isNotEmpty()) serviceType else target.serviceType,
                username = user,
                password = pass,
                displayName = stableName
            )
            ServiceProfiles.update(ctx, updated)
            activate(updated)
        }
        // The server is stored exactly as given, not normalized.
        ctx.getSharedPreferences("m327_session", Context.MODE_PRIVATE).edit()
            .putString("u", user).putString("p", pass).putString("s", server).apply()
        return true
    }

    fun restore(ctx: Context): Boolean {
        val active = ServiceProfiles.active(ctx)
        if (active == null) { deactivate(); return false }
        activate(active)
        // Returns true only when all three credentials are non-blank.
        return user.isNotBlank() && pass.isNotBlank() && server.isNotBlank()
    }

    fun snapshot(): ServiceCredentials =
        ServiceCredentials(profileId, server, user, pass)

    internal fun activate(profile: IptvServiceProfile) {
        profileId = profile.id
        user = profile.username
        pass = profile.password
        server = profile.serverUrl
    }

    internal fun deactivate() {
        profileId = ""
        user = ""
        pass = ""
        server = ""
    }

    /**
     * Profiles are remembered and wiped first, then the old session keys are cleared and the
     * memory fields reset.
     */
    fun clear(ctx: Context) {
        ServiceProfiles.clearAll(ctx)
        ctx.getSharedPreferences("m327_session", Context.MODE_PRIVATE).edit().clear().commit()
        deactivate()
    }
}

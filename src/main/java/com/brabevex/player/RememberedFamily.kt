/*
 * Keeps a link in private preferences from a SHA-256 hash of a service login to a profile id.
 * remember stores the link once a profile exists, and afterLogin looks it up again so the same
 * login gets the same id back. forget removes every link that points at an id. key is the shared
 * hashing step used by all three, so the same inputs always map to the same preference entry.
 */
package com.brabevex.player

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

/**
 * Gives a database-backed service a durable identity derived from its login.
 *
 * An opaque link from a hash of the login to the profile id is kept in
 * SharedPreferences, so a re-added service gets its old id back without the
 * credentials themselves being stored.
 */
object RememberedFamily {

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("family_links_v1", Context.MODE_PRIVATE)

    internal fun key(type: String, server: String, user: String): String {
        val family = if (type == "m327" || type == "m327_pro") type
                     else "$type:${server.trim().trimEnd('/')}"
        // Length-prefix the family so ("a", "b:c") can never collide with ("a:b", "c").
        val material = "${family.length}:$family:${user.trim()}"
        // The 32 digest bytes become 64 lowercase hex characters, which are used as the preference
        // key.
        return MessageDigest.getInstance("SHA-256")
            .digest(material.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns the remembered id for this login if it is well-formed and not used by an
     * active profile; otherwise a new stable id.
     */
    fun afterLogin(ctx: Context, type: String, server: String, user: String,
                   active: List<IptvServiceProfile>): String {
        val saved = prefs(ctx).getString(key(type, server, user), null)
        // A stored id is reused only if it has the profile_ plus 16 hex shape and no active
        // profile already has it, so two live profiles never share one id.
        return if (saved != null && saved.matches(Regex("profile_[0-9a-f]{16}")) &&
            active.none { it.id == saved }) {
            saved
        } else ServiceProfiles.createStableId()
    }

    fun remember(ctx: Context, profile: IptvServiceProfile) {
        prefs(ctx).edit()
            .putString(key(profile.serviceType, profile.serverUrl, profile.username), profile.id)
            .apply()
    }

    fun forget(ctx: Context, id: String) {
        val pref = prefs(ctx)
        val edit = pref.edit()
        // Every key whose value equals id is removed, so several logins linked to the same profile
        // are all dropped in one apply.
        pref.all.filterValues { it == id }.keys.forEach(edit::remove)
        edit.apply()
    }
}

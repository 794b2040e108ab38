/*
 * Stores a per-profile parental PIN and its on/off switch in SharedPreferences, and recognizes
 * adult titles by substring match. Per-profile keys are prefixed with the profile id, while the
 * failure counter and lockout time use fixed keys shared by all profiles. verify checks the
 * lockout, compares the hash and updates the counter; five consecutive misses start a 60 s
 * lockout.
 */
package com.brabevex.player

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.Locale

/**
 * Control parental local, por perfil.
 *
 * El PIN se guarda como SHA-256 con sal fija + perfil.
 */
object ParentalControl {
    private const val PREFS = "m327_parental"
    private const val SALT = "m327-player-parental-v1"
    private const val FAILS = "pinFails"
    private const val LOCKED_UNTIL = "pinLockedUntil"
    private const val MAX_FAILS = 5
    private const val LOCK_MS = 60_000L

    // Palabras que marcan un nombre como contenido adulto.
    private val ADULT_WORDS = listOf(
        "adult", "xxx", "18+", "+18", "🔞", "porn", "erotic", "erotico", "erótico", "onlyfans",
    )

    /**
     * A blank profile id falls back to the prefix legacy, so all such profiles share one PIN.
     */
    private fun key(suffix: String, profileId: String = Session.profileId): String =
        "${profileId.ifBlank { "legacy" }}:$suffix"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasPin(context: Context): Boolean =
        prefs(context).getString(key("pin"), null) != null

    fun isEnabled(context: Context): Boolean =
        hasPin(context) && prefs(context).getBoolean(key("enabled"), false)

    fun setPin(context: Context, pin: String) {
        prefs(context).edit()
            .putString(key("pin"), hash(pin))
            .putBoolean(key("enabled"), true)
            .apply()
    }

    fun verify(context: Context, pin: String, profileId: String = Session.profileId): Boolean {
        // During lockout even a correct PIN returns false, and no attempt is counted.
        if (lockedSeconds(context) > 0) return false
        val ok = prefs(context).getString(key("pin", profileId), null) == hash(pin, profileId)
        prefs(context).edit().apply {
            if (ok) {
                putInt(FAILS, 0)
            } else {
                val fails = prefs(context).getInt(FAILS, 0) + 1
                // On the fifth miss the counter goes back to 0 and LOCKED_UNTIL becomes now + 60
                // 000, so the next cycle again allows five tries.
                putInt(FAILS, if (fails >= MAX_FAILS) 0 else fails)
                if (fails >= MAX_FAILS) putLong(LOCKED_UNTIL, System.currentTimeMillis() + LOCK_MS)
            }
        }.apply()
        return ok
    }

    fun lockedSeconds(context: Context): Int {
        val remaining = prefs(context).getLong(LOCKED_UNTIL, 0L) - System.currentTimeMillis()
        // Rounds up. 1 500 ms remaining gives (1 500 + 999) / 1000 = 2, so the message never says
        // 0 while still locked.
        return if (remaining <= 0L) 0 else ((remaining + 999L) / 1000L).toInt()
    }

    /** Mensaje uniforme para PIN incorrecto o bloqueado por demasiados intentos. */
    fun wrongPinMessage(context: Context): String {
        val seconds = lockedSeconds(context)
        return if (seconds > 0) context.getString(R.string.parental_pin_locked, seconds)
        else context.getString(R.string.parental_wrong_pin)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        // Enabling without a stored PIN writes false.
        prefs(context).edit().putBoolean(key("enabled"), enabled && hasPin(context)).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(key("pin")).remove(key("enabled")).apply()
    }

    fun isAdultName(name: String): Boolean {
        val n = name.lowercase(Locale.ROOT)
        return ADULT_WORDS.any { n.contains(it) }
    }

    private fun hash(pin: String, profileId: String = Session.profileId): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("$SALT:$profileId:$pin".toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character string comparable to
        // the stored value.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}

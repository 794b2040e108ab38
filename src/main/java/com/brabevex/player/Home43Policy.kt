/*
 * Gives out one opening decision. On the first eligible claim, an interrupted state gives ASK,
 * otherwise enabled gives OPEN.
 */
package com.brabevex.player

/** Concede la acción de apertura una sola vez; después de reclamada, siempre NONE. */
class Home43Policy {
    enum class Action { NONE, ASK, OPEN }
    private var claimed = false
    @Synchronized fun redirectRestoredLive(restoring: Boolean): Boolean = restoring && !claimed

    @Synchronized fun claim(eligible: Boolean, enabled: Boolean, interrupted: Boolean): Action {
        if (!eligible || claimed) return Action.NONE
        // This is set even when the result is NONE, so a disabled first claim still uses up the
        // grant.
        claimed = true
        return when { interrupted -> Action.ASK; enabled -> Action.OPEN; else -> Action.NONE }
    }
}

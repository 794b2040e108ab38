/*
 * Chooses between two login-block messages by how long ago the block was first recorded in private
 * SharedPreferences. message stores the current time when no record exists or the stored one is
 * out of range, and returns the persistent text once ten minutes have passed. clear removes the
 * record, so the next block starts a fresh count.
 */
package com.brabevex.player

import android.content.Context

/**
 * Picks the message shown for a login block.
 *
 * The message keeps a private first-seen timestamp and, after
 * [PERSISTENT_AFTER_MS] of the same block, swaps to a text for a block that
 * has held for a while.
 */
object BlockedNotice {

    private const val PREFS = "m327_login_block"
    private const val KEY = "first_blocked_at"

    /** After ten minutes a block counts as persistent. */
    private const val PERSISTENT_AFTER_MS = 10 * 60_000L

    /** Forget a block first seen more than a day ago. */
    private const val FORGET_AFTER_MS = 24 * 60 * 60_000L

    /** Pick the body for a block shown now, recording the first sighting if new. */
    fun message(ctx: Context): Int {
        val prefs = ctx.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A stored 0, or no entry at all, counts as no record.
        val firstSeen = prefs.getLong(KEY, 0L)

        val elapsed = if (firstSeen > 0L) now - firstSeen else -1L
        // A negative elapsed (the clock went back) or one over a day fails the range check. For
        // example, a block first seen 3 minutes ago gives elapsed 180000, which is plausible.
        val looksPlausible = firstSeen > 0L && elapsed in 0..FORGET_AFTER_MS

        if (!looksPlausible) {
            // New (or implausible, e.g. a clock that jumped) — start the count.
            prefs.edit().putLong(KEY, now).apply()
            // A fresh or replaced record always gets the plain message.
            return R.string.login_blocked
        }
        // For example, after 12 minutes, elapsed 720000 >= 600000, so the persistent text is
        // returned.
        return if (isPersistent(elapsed)) R.string.login_blocked_persistent
               else R.string.login_blocked
    }

    /** Forgets the recorded first sighting. */
    fun clear(ctx: Context) {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY).apply()
    }

    /** Whether a block held this long counts as persistent. */
    internal fun isPersistent(elapsedMs: Long): Boolean = elapsedMs >= PERSISTENT_AFTER_MS
}

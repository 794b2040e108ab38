/*
 * Reports when the link comes back online; once any report was validated, later unvalidated
 * connections count as offline.
 */
package com.brabevex.player

/** Tracks whether the link is offline; once validation was seen, only validated links count as online. */
internal class Live43Link {
    var offline = false
        private set

    private var sawValidation = false

    fun update(connected: Boolean, validated: Boolean): Boolean {
        if (validated) sawValidation = true
        val trusted = !sawValidation || validated
        val resumed = offline && connected && trusted
        offline = !connected || !trusted
        return resumed
    }
}

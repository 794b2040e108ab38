/*
 * Validates a channel id and an optional list name into a single value. Its data-class equality
 * lets reports compare the channel and the list together.
 */
package com.brabevex.player.tools43

/**
 * What a report is about: the channel being reviewed, and the list it was
 * playing from.
 */
data class ReportTarget private constructor(
    val channel: String,
    val service: String?,
) {
    companion object {
        /**
         * Must match the whole string: 1 to 10 digits with no leading zero, so "007" and "0" are
         * rejected while "42" passes.
         */
        private val refId = Regex("[1-9][0-9]{0,9}")

        /**
         * `null` when [id] is not a valid channel id:
         *
         *  - ids must be positive and decimal, at most ten digits.
         *  - the service is allow-listed, not trimmed: anything else becomes
         *    "no list" rather than being trusted.
         */
        fun capture(id: String?, type: String?): ReportTarget? =
            id
                ?.takeIf { refId.matches(it) }
                ?.let { ReportTarget(it, type?.takeIf { s -> s == "m327" || s == "m327_pro" }) }
    }
}

/*
 * Pairs a validated target with an issue. Reports can only be built through create, so no Report
 * exists for an id that ReportTarget.capture rejects.
 */
package com.brabevex.player.tools43

/**
 * A report: the problem and the channel it is about.
 */
class Report private constructor(
    val target: ReportTarget,
    val issue: Issue,
) {
    /** The channel reported. */
    val channel: String get() = target.channel

    /**
     * Whether this report is still about what is on screen.
     *
     * The target is re-derived from what is playing now and compared as a
     * whole, so the same channel id on another list does not match.
     */
    fun matches(current: String?, type: String? = null): Boolean =
        target == ReportTarget.capture(current, type)

    companion object {
        // Returns null instead of throwing when the id fails validation, for example "0" or "12a".
        fun create(id: String?, issue: Issue, type: String? = null): Report? =
            ReportTarget.capture(id, type)?.let { Report(it, issue) }
    }
}

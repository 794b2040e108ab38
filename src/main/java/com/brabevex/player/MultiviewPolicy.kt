/*
 * Holds side-effect-free multiview rules that take plain values, so they can be evaluated without
 * Android. MultiviewGuard feeds memoryAllows with figures it reads from the system.
 */
package com.brabevex.player

/** Pure gates for adding a secondary stream. */
object MultiviewPolicy {
    /**
     * Rejects blank ids and a secondary equal to the primary. For example, "a" with "a" fails, and
     * " " with anything fails.
     */
    fun mayAdd(primaryId: String, secondaryId: String): Boolean =
        primaryId.isNotBlank() && secondaryId.isNotBlank() && primaryId != secondaryId

    /** Requires at least 1400 MB total and 180 MB available memory and no low-memory or low-RAM state. */
    fun memoryAllows(
        totalMb: Long,
        availableMb: Long,
        lowMemory: Boolean,
        lowRam: Boolean,
    ): Boolean = totalMb >= 1_400L && availableMb >= 180L && !lowMemory && !lowRam
}

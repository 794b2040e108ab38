/*
 * Counts the channels ParentalControl judges adult for each category id, filtering lazily through
 * a sequence.
 */
package com.brabevex.player

import kotlin.collections.eachCount

private class AdultLooseCounts(
    private val list: List<Channel>,
) {
    fun run(): Map<String, Int> {
        return AdultLooseGrouping(
            list.asSequence().filter(AdultLooseMatcher),
        ).eachCount()
    }
}

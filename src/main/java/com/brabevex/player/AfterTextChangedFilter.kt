/*
 * Waits 220 ms before reapplying filters; cancelling during the delay skips the filtering.
 */
package com.brabevex.player

import kotlinx.coroutines.delay

internal class AfterTextChangedFilter(
    private val activity: ChannelsActivity,
) {
    suspend fun run() {
        delay(220)
        activity.applyFilters()
    }
}

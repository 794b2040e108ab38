/*
 * Runs dashboardFilter on the main thread, without a dispatch when the caller is already there.
 */
package com.brabevex.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

    internal suspend fun HomeActivity.dashboardItems(server: String, list: List<Category>): ContentGuard.Filter = withContext(Dispatchers.Main.immediate) { dashboardFilter(server, list) }

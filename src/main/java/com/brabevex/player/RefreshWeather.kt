/*
 * Refreshes weather when stale and renders it; any failure is silently skipped.
 */
package com.brabevex.player

suspend fun refreshWeather(activity: HomeActivity) {
    val weather = runCatching { Weather.refreshIfStale(activity) }.getOrNull()
    if (weather != null) activity.renderWeather(weather)
}

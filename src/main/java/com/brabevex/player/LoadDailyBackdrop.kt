/*
 * Picks a backdrop that depends on the day, saves it with today's date in preferences, then shows
 * it and rotates through the list from there.
 */
package com.brabevex.player

    internal suspend fun HomeActivity.loadDailyBackdrop(prefs: android.content.SharedPreferences, today: String) {
        val top = loadDailyBackdropTop()
        if (top.isEmpty()) return
        // The day of the year picks which backdrop is shown first
        val day = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR)
        // With 10 backdrops on day 45, index 45 % 10 = 5 is chosen.
        val url = top[day % top.size]
        prefs.edit().putString("day", today).putString("url", url).apply()
        backdropUrls.clear()
        backdropUrls.addAll(top)
        backdropIndex = day % top.size
        showBackdrop(hiRes(url))
        startBackdropRotation()
    }

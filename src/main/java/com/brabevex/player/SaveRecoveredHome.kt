/*
 * Persists recovered movie and series snapshots to the profile's disk cache, using the activity's
 * bound scope.
 */
package com.brabevex.player

fun saveRecoveredHome(activity: HomeActivity, profileId: String, movies: HomeSnapshot, series: HomeSnapshot) {
    HomeDiskCache.save(activity, profileId, activity.boundScope, movies, series)
}

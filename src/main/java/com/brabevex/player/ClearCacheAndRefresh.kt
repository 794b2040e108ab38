/*
 * Empties the in-memory caches on the caller's context, then deletes disk caches on the IO
 * dispatcher. Afterwards it returns to refresh the settings cache-size label and show a
 * confirmation toast.
 */
package com.brabevex.player

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearCacheAndRefresh(activity: SettingsActivity) {
    HomeMemoryCache.clear()
    LiveChannelCache.clearMemory()
    XtreamApi.clearEpisodeCache()
    withContext(Dispatchers.IO) { clearDiskCaches(activity) }
    // This runs after the IO block finishes, so the label shows the size after deletion.
    activity.b.valCache.text = activity.cacheSizeLabel()
    Toast.makeText(activity, R.string.cache_cleared, Toast.LENGTH_SHORT).show()
}

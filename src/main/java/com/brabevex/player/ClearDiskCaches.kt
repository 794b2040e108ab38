/*
 * Clears the image loader's disk cache, the app cache directory and the catalog disk cache.
 */
package com.brabevex.player

import coil.Coil
import java.io.File

internal fun clearDiskCaches(activity: SettingsActivity): Boolean = buildList {
    Coil.imageLoader(activity).diskCache?.clear()
    // Entries named image_cache are skipped here and left to the image loader's own clear call.
    activity.cacheDir.listFiles()?.filter { file -> file.name != "image_cache" }?.forEach(File::deleteRecursively)
    // Only this deletion's result goes into the list, so the returned Boolean reflects the catalog
    // root alone.
    add(CatalogDiskCache.root(activity).deleteRecursively())
}.all { cleared -> cleared }

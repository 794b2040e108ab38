/*
 * Streams the disk-cached movie and series catalog arrays and turns matching entries into minimal
 * items carrying id, name, category and kind. Requested KIND:id keys are split per kind first, and
 * each file is read only while ids of that kind remain wanted.
 */
package com.brabevex.player

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Looks up metadata for recommendation candidates that are missing from the loaded
 * catalog by streaming the cached VOD and series catalog files.
 */
object HomeSeedCache {
    /** Returns items for the given `KIND:id` keys found in the disk-cached movie and
     *  series catalogs; stops reading a file once all of its wanted ids are found. */
    internal suspend fun lookup(request: CatalogRequest, server: String, missing: Set<String>): List<MediaItemX> {
        // Captured once so the reader callback can check for cancellation on every entry.
        val context = coroutineContext
        val out = ArrayList<MediaItemX>()
        for ((kind, ckind) in listOf(MediaKind.MOVIE to CatalogKind.VOD, MediaKind.SERIES to CatalogKind.SERIES)) {
            // For example, MOVIE:42 becomes 42 in the VOD set, while SERIES keys are left for the
            // second pass.
            val want = missing.filter { it.startsWith("${kind.name}:") }
                .mapTo(HashSet()) { it.substringAfter(':') }
            if (want.isEmpty()) continue
            CatalogDiskCache.read(CatalogDiskCache.file(request, server, ckind)) { r ->
                r.beginArray()
                while (want.isNotEmpty() && r.hasNext()) {
                    context.ensureActive() // stop streaming once the caller is cancelled
                    // Fields reset for each entry; if both id fields appear, the later one wins.
                    var id = ""; var name = ""; var cat = ""
                    r.beginObject()
                    while (r.hasNext()) when (r.nextName()) {
                        "series_id" -> id = r.nextString()
                        "stream_id" -> id = r.nextString()
                        "name" -> name = r.nextString()
                        "category_id" -> cat = r.nextString()
                        else -> r.skipValue()
                    }
                    r.endObject()
                    // remove succeeds only once per id, so duplicate entries yield a single item
                    // and unrequested ids are dropped.
                    if (want.remove(id)) out.add(MediaItemX(id, name, "", cat, kind))
                }
            }
        }
        return out
    }
}

/*
 * Builds the home screen's list of at most twelve allowed live channels. Categories go through
 * guardFor to get the filter, and home43Window applies it. The source is the in-memory cache, the
 * saved bundle, or the disk catalog file read as a stream.
 */
package com.brabevex.player

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

object Home43LiveCache {
    internal suspend fun window(
        request: CatalogRequest,
        server: String,
        guardFor: suspend (List<Category>) -> ContentGuard.Filter
    ): List<Channel> {
        val file = CatalogDiskCache.file(request, server, CatalogKind.LIVE)
        val memory = LiveChannelCache.current(request.profileId, server)
        // Memory wins. The bundle is loaded only when memory is empty and no catalog file exists.
        if (memory != null || !file.isFile) {
            val bundle = memory ?: LiveChannelCache.loadBundle(request.context, request.profileId)
            return home43Window(bundle.channels.asSequence(), guardFor(bundle.categories))
        }
        val categories = XtreamApi.cachedLiveCategories(request, server).orEmpty()
        val filter = guardFor(categories)
        // The coroutine context is captured because the sequence block cannot suspend, and each
        // entry can still check for cancellation.
        val context = coroutineContext
        return CatalogDiskCache.read(file) { reader ->
            reader.beginArray()
            // The sequence is lazy, so take(12) in home43Window stops parsing after twelve allowed
            // channels. Entries whose stream_id is blank are dropped.
            val visible = sequence {
                while (reader.hasNext()) {
                    context.ensureActive()
                    reader.beginObject()
                    var id = ""; var name = ""; var icon = ""; var category = ""
                    while (reader.hasNext()) when (reader.nextName()) {
                        "stream_id" -> id = reader.nextString()
                        "name" -> name = reader.nextString()
                        "stream_icon" -> icon = reader.nextString()
                        "category_id" -> category = reader.nextString()
                        else -> reader.skipValue()
                    }
                    reader.endObject()
                    if (id.isNotBlank()) yield(Channel(id, name, icon, category))
                }
            }
            home43Window(visible, filter)
        }.orEmpty()
    }
}

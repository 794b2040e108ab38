/*
 * Serves the live channel and category lists for a profile and server, keeping the last result in
 * memory. loadBundle returns the snapshot when its profile, server and generation all match.
 * Otherwise it reads the XtreamApi cache, falls back to a gzipped JSON file and stores the result.
 * clearMemory bumps the generation, so any older snapshot or load in progress is discarded.
 * readLock serializes loads and remember, while current reads the volatile snapshot without
 * locking.
 */
package com.brabevex.player

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream

object LiveChannelCache {
    data class Bundle(val channels: List<Channel>, val categories: List<Category>)

    /**
     * Each snapshot is tagged with this counter, and current rejects any tag that no longer equals
     * it.
     */
    private val generation = AtomicLong()

    private val readLock = Any()

    private val empty = Bundle(emptyList(), emptyList())

    private data class Snapshot(
        val profile: String,
        val server: String,
        val bundle: Bundle,
        val generation: Long)

    @Volatile private var snapshot: Snapshot? = null

    fun clearMemory() {
        generation.incrementAndGet()
        snapshot = null
    }

    internal fun remember(profile: String, server: String, bundle: Bundle) =
        synchronized(readLock) {
            // The snapshot takes the generation at the moment of storing, so a later clearMemory
            // makes it unusable even if it is never nulled.
            snapshot = Snapshot(profile, server, bundle, generation.get())
        }

    internal fun current(profile: String, server: String): Bundle? =
        snapshot?.takeIf {
            it.profile == profile && it.server == server && it.generation == generation.get()
        }?.bundle

    fun load(context: Context, profileId: String = Session.profileId): List<Channel> =
        loadBundle(context, profileId).channels

    fun loadBundle(context: Context, profileId: String = Session.profileId): Bundle =
        synchronized(readLock) {
            val server = Session.server
            // The generation is read before loading so that a clear happening during the slow file
            // reads can be detected afterwards.
            val observedGeneration = generation.get()
            current(profileId, server) ?: run {
                val request = CatalogRequest(context, profileId)
                // An empty cached channel list counts as a miss and falls through to the legacy
                // file, while missing cached categories become an empty list.
                val bundle = XtreamApi.cachedChannels(request, server)
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { Bundle(it, XtreamApi.cachedLiveCategories(request, server).orEmpty()) }
                    ?: legacyBundle(context, profileId)
                // Skip caching if the memory was cleared while loading.
                if (generation.get() == observedGeneration) {
                    snapshot = Snapshot(profileId, server, bundle, observedGeneration)
                }
                bundle
            }
        }

    /**
     * Any failure, such as a missing file, bad gzip data or malformed JSON, makes runCatching
     * return the shared empty bundle.
     */
    private fun legacyBundle(context: Context, profileId: String): Bundle =
        runCatching {
            val file = ProfileDataScope.directory(context, profileId).resolve("live/channels-v1.json.gz")
            val channels = mutableListOf<Channel>()
            val categories = mutableListOf<Category>()
            fun readRows(reader: JsonReader, asChannels: Boolean) {
                reader.beginArray()
                while (reader.hasNext()) {
                    reader.beginObject()
                    var id = ""
                    var name = ""
                    var logo = ""
                    var category = ""
                    while (reader.hasNext()) when (reader.nextName()) {
                        "id" -> id = reader.nextString()
                        "name" -> name = reader.nextString()
                        "logo" -> logo = reader.nextString()
                        "category" -> category = reader.nextString()
                        else -> reader.skipValue()
                    }
                    reader.endObject()
                    // Missing keys stay as empty strings; channels are kept even when blank, but
                    // categories need both a non-blank id and name.
                    if (asChannels) channels += Channel(id, name, logo, category)
                    else if (id.isNotBlank() && name.isNotBlank()) categories += Category(id, name)
                }
                reader.endArray()
            }
            // The file may be a bare array of channels or an object holding "channels" and
            // "categories" arrays, and unknown keys are skipped.
            // The file stream is closed by its own use, also when the gzip header is bad.
            file.inputStream().use { input -> JsonReader(GZIPInputStream(input.buffered()).bufferedReader()).use { reader ->
                if (reader.peek() == JsonToken.BEGIN_ARRAY) readRows(reader, true)
                else {
                    reader.beginObject()
                    while (reader.hasNext()) when (reader.nextName()) {
                        "channels" -> readRows(reader, true)
                        "categories" -> readRows(reader, false)
                        else -> reader.skipValue()
                    }
                    reader.endObject()
                }
            } }
            Bundle(channels, categories)
        }.getOrDefault(empty)
}

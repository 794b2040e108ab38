/*
 * Keeps the home screen's movie and series snapshots as one gzipped JSON file per profile
 * directory and scope string, and reads them back with a freshness verdict. save writes to a temp
 * file in the same folder and renames it over the cache file, reusing halves of a previous bundle
 * when a new snapshot has no data. read loads any file under seven days old as stale and marks it
 * fresh only when CatalogTtl.isFresh accepts the file's modification time, which serves as the
 * cache stamp.
 */
package com.brabevex.player

import android.content.Context
import android.system.Os
import java.io.File
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

object HomeDiskCache {
    /**
     * fresh is non-null only when stale is; previous always equals stale; stamp is the file's
     * lastModified, which is 0 when the file is missing.
     */
    data class Read(val fresh: HomeCacheBundle?, val stale: HomeCacheBundle?, val previous: HomeCacheBundle?, val stamp: Long)
    /**
     * Seven days: 7 × 86,400,000 = 604,800,000 ms.
     */
    private const val STALE_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1_000
    private fun file(context: Context, account: String, scope: String): File {
        val base = ProfileDataScope.directory(context, account)
        val bytes = scope.toByteArray(Charsets.UTF_8)
        // nameUUIDFromBytes is deterministic, so a given scope always maps to the same fixed-form
        // file name whatever characters it holds.
        return File(base, "home/members/${UUID.nameUUIDFromBytes(bytes)}.json.gz")
    }
    fun read(context: Context, accountKey: String, scope: String): Read {
        val target = file(context, accountKey, scope)
        val stamp = target.lastModified()
        // The file stores the scope under "account", so the scope is what gets matched.
        val stale = load(scope, STALE_MAX_AGE_MS, target)
        val fresh = stale?.takeIf {
            CatalogTtl.isFresh(stamp, System.currentTimeMillis(), false)
        }
        return Read(fresh, stale, stale, stamp)
    }
    private fun load(scope: String, maxAgeMs: Long, target: File): HomeCacheBundle? = runCatching {
        // An expired file is ignored here but not deleted.
        if (!target.exists() || System.currentTimeMillis() - target.lastModified() > maxAgeMs) return null
        val root = target.inputStream().buffered().let { GZIPInputStream(it) }.bufferedReader().use { JSONObject(it.readText()) }
        // A mismatch, or any read or parse exception caught by runCatching, yields null.
        if (root.optString("account") != scope) return null
        // A half with neither a non-empty rail nor a featured item becomes null, and the bundle is
        // dropped when its isEmpty is true.
        HomeCacheBundle(
            root.optJSONObject("movies")?.snapshot()?.takeIf(::hasContent),
            root.optJSONObject("series")?.snapshot()?.takeIf(::hasContent)
        ).takeUnless { it.isEmpty }
    }.getOrNull()
    fun save(context: Context, accountKey: String, scope: String, movies: HomeSnapshot?, series: HomeSnapshot?, previous: HomeCacheBundle? = null) {
        val valid: (HomeSnapshot?) -> HomeSnapshot? = { it?.takeIf { snapshot -> snapshot.hasData } }
        // Example: an empty new movies snapshot with previous movies present keeps the previous
        // movies.
        val moviesToSave = valid(movies) ?: previous?.movies
        val seriesToSave = valid(series) ?: previous?.series
        // With nothing to write, the existing file is left untouched.
        if (moviesToSave == null && seriesToSave == null) return
        // Failures are swallowed, so a failed save leaves the old file in place.
        runCatching {
            val target = file(context, accountKey, scope)
            target.parentFile?.mkdirs()
            // Creating the temp file beside the target keeps the rename on one filesystem.
            val temp = File.createTempFile("home-", ".tmp", target.parentFile)
            val root = JSONObject().put("account", scope)
                .put("movies", moviesToSave?.json() ?: JSONObject.NULL)
                .put("series", seriesToSave?.json() ?: JSONObject.NULL)
            temp.outputStream().buffered().let { GZIPOutputStream(it) }.bufferedWriter().use { it.write(root.toString()) }
            // Move the written temp file over the cache file; the temp file is removed either way.
            try {
                // True when at least one half comes from previous rather than from the new data.
                val preservingLastKnownData = valid(movies) == null && moviesToSave != null ||
                    valid(series) == null && seriesToSave != null
                val stamp = home43Stamp(System.currentTimeMillis(), target.lastModified(), preservingLastKnownData)
                // When old data is kept, the rename needs a positive stamp applied to the temp
                // file; otherwise the temp file is discarded and the old file stays.
                if (!preservingLastKnownData || stamp > 0L && temp.setLastModified(stamp)) {
                    Os.rename(temp.path, target.path)
                }
            } finally { temp.delete() }
        }
    }
    /**
     * Removes every scope's home cache for the profile.
     */
    fun clear(context: Context, profileId: String = Session.profileId) {
        ProfileDataScope.directory(context, profileId).resolve("home").deleteRecursively()
    }
    private fun HomeSnapshot.json() = JSONObject().put("rails", JSONArray(rails.map { it.json() })).put("featured", featured?.json() ?: JSONObject.NULL)
    private fun Rail.json() = JSONObject().put("title", title).put("category", categoryId).put("total", total).put("items", JSONArray(items.map { it.json() }))
    private fun MediaItemX.json() = JSONObject().put("id", id).put("name", name).put("image", image).put("category", categoryId).put("kind", kind.name).put("ext", ext).put("poster", poster ?: "").put("rating", rating).put("plot", plot).put("year", year).put("backdrop", backdrop).put("updated", updated)
    private fun JSONObject.snapshot() = HomeSnapshot(optJSONArray("rails").orEmpty().mapNotNull { it.rail() }, optJSONObject("featured")?.item())
    private fun JSONObject.rail(): Rail {
        val items = optJSONArray("items").orEmpty().mapNotNull { it.item() }
        // A missing total falls back to the number of items read.
        return Rail(optString("title"), items, optString("category"), optInt("total", items.size))
    }
    /**
     * An unrecognised kind falls back to MOVIE.
     */
    private fun JSONObject.item() = MediaItemX(optString("id"), optString("name"), optString("image"), optString("category"), runCatching { MediaKind.valueOf(optString("kind")) }.getOrDefault(MediaKind.MOVIE), optString("ext"), optString("poster"), optString("rating"), optString("plot"), optString("year"), optString("backdrop"), optLong("updated"))
    private val HomeSnapshot.hasData: Boolean get() = rails.any { it.items.isNotEmpty() } || featured != null
    internal fun hasContent(snapshot: HomeSnapshot): Boolean = snapshot.rails.any { it.items.isNotEmpty() } || snapshot.featured != null
    /**
     * Entries that are not JSON objects are skipped.
     */
    private fun <T : Any> JSONArray.mapNotNull(transform: (JSONObject) -> T?): List<T> = (0 until length()).mapNotNull { optJSONObject(it)?.let(transform) }
    private fun JSONArray?.orEmpty() = this ?: JSONArray()
}

/*
 * The TMDB client the Tmdb helpers share: the API key, one JSON GET, the in-memory caches (callers
 * lock them), title keys that let catalog names meet TMDB titles, the entries kept on disk in the
 * "tmdb_metadata" preferences for seven days, list parsing into Trend, and the weekly trending
 * list. init stores the application context that the disk entries need; without it nothing is
 * read or written there.
 */
package com.brabevex.player

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Tmdb {
    /** No API key ships with the app: requests carry an empty api_key. */
    const val KEY = ""

    private const val PREFS = "tmdb_metadata"
    /** Disk entries older than seven days are read as missing. */
    internal const val DISK_MAX_AGE_MS = 604_800_000L
    private const val TRENDING_MAX_AGE_MS = 6 * 60 * 60 * 1000L

    @Volatile
    var appContext: Context? = null
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** Poster URL by clean title; a null value marks a title already searched without a poster. */
    val cache = HashMap<String, String?>()
    /** A null value marks a title with no acceptable match. */
    val detailsCache = HashMap<String, TmdbDetails?>()
    val personCache = HashMap<Int, List<Trend>>()
    val collectionCache = HashMap<Int, TmdbCollection?>()
    val discoverCache = HashMap<String, List<Trend>>()
    val episodeCache = HashMap<String, List<TmdbEpisode>>()
    val extrasCache = HashMap<String, TmdbExtras>()

    /** GETs a TMDB URL; null on a network error, a non-2xx answer or a body that is not an object. */
    fun fetch(url: String): JSONObject? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 10_000
                setRequestProperty("Accept", "application/json")
            }
            if (connection.responseCode !in 200..299) null
            else JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } catch (_: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    private val TRAILING_YEAR = Regex("[\\s\\-.]+[(\\[]?(19\\d\\d|20\\d\\d)[)\\]]?$")
    private val MARKS = Regex("\\p{Mn}+")
    private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")
    private val ARTICLES = setOf("el", "la", "los", "las", "un", "una", "the", "a", "an")
    private val COLLECTION_WORDS = Regex("(?i)^(colecci[oó]n|saga)\\s+(de\\s+)?|\\s*[-:]?\\s*(colecci[oó]n|collection|saga)$")

    /**
     * Title for a TMDB search: DisplayName.clean drops tag groups such as "(Subtitulada)",
     * language prefixes and quality tails, and a trailing year, bare or as "(2004)", goes too.
     */
    fun cleanTitle(raw: String): String = DisplayName.clean(raw).replace(TRAILING_YEAR, "").trim()

    /**
     * Comparison key of a title: the clean title lowercased, without accents, with every run of
     * other characters than letters and digits as one space. "Agente Elvis (Subtitulada) (2023)"
     * and "Agente Elvis" both give "agente elvis".
     */
    fun titleKey(raw: String): String =
        Normalizer.normalize(cleanTitle(raw).lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(MARKS, "")
            .replace(NON_WORD, " ")
            .trim()

    fun matchKey(title: String): String = titleKey(title)

    /** matchKey without a leading article and with the words run together. */
    fun looseKey(title: String): String {
        val words = matchKey(title).split(' ')
        return (if (words.size > 1 && words[0] in ARTICLES) words.drop(1) else words).joinToString("")
    }

    /** "Harry Potter - Colección" gives "Harry Potter". */
    fun cleanCollectionName(name: String): String =
        name.replace(COLLECTION_WORDS, "").trim().ifBlank { name.trim() }

    /** Age certification from the appended ratings block, Mexico first, then Spain, then the US. */
    fun ageLabel(json: JSONObject, isSeries: Boolean): String {
        val results = json.optJSONObject(if (isSeries) "content_ratings" else "release_dates")
            ?.optJSONArray("results") ?: return ""
        val byCountry = objects(results).associateBy { it.optString("iso_3166_1") }
        for (country in listOf("MX", "ES", "US")) {
            val entry = byCountry[country] ?: continue
            val label = if (isSeries) entry.optString("rating")
            else entry.optJSONArray("release_dates")?.let(::objects).orEmpty()
                .map { it.optString("certification") }.firstOrNull { it.isNotBlank() }.orEmpty()
            if (label.isNotBlank()) return label.trim()
        }
        return ""
    }

    /** Keeps of a collection only what the saga screens read, stamped with the time it was fetched. */
    fun trimCollection(json: JSONObject): JSONObject {
        val fields = arrayOf("title", "original_title", "poster_path", "backdrop_path", "overview", "release_date", "vote_average")
        val parts = JSONArray()
        json.optJSONArray("parts")?.let(::objects)?.forEach { part ->
            parts.put(JSONObject(part, fields.filter(part::has).toTypedArray()))
        }
        return JSONObject()
            .put("name", json.optString("name"))
            .put("backdrop_path", json.optString("backdrop_path"))
            .put("parts", parts)
            .put("cachedAt", System.currentTimeMillis())
    }

    /** Entries without a title are skipped; isSeries picks the TV or the movie field names. */
    fun parseTrends(results: JSONArray, isSeries: Boolean): List<Trend> = objects(results).mapNotNull { o ->
        val title = o.optString(if (isSeries) "name" else "title").trim()
        if (title.isBlank()) return@mapNotNull null
        Trend(
            title = title,
            originalTitle = o.optString(if (isSeries) "original_name" else "original_title").trim(),
            poster = image(o.optString("poster_path"), "w342"),
            backdrop = image(o.optString("backdrop_path"), "w780"),
            overview = o.optString("overview"),
            year = o.optString(if (isSeries) "first_air_date" else "release_date").take(4),
            rating = String.format(Locale.US, "%.1f", o.optDouble("vote_average", 0.0)),
            isSeries = isSeries,
        )
    }

    private val trendingLock = Mutex()
    private var trendingList: List<Trend> = emptyList()
    private var trendingAt = 0L

    /** The weekly trending movies and series, fetched again after six hours; a failed fetch keeps the last list. */
    suspend fun trending(): List<Trend> = trendingLock.withLock {
        val now = System.currentTimeMillis()
        if (trendingList.isEmpty() || now - trendingAt >= TRENDING_MAX_AGE_MS) {
            val fresh = withContext(Dispatchers.IO) { tmdbTrendingFresh() }
            if (fresh.isNotEmpty()) {
                trendingList = fresh
                trendingAt = now
            }
        }
        trendingList
    }

    fun posterKey(key: String, isSeries: Boolean): String = "poster:${if (isSeries) "tv" else "movie"}:$key"

    /** The stored poster URL, "NONE" for a title known to have none, or null when nothing is stored. */
    fun posterFromDisk(key: String): String? = readEntry(key)?.optString("v")

    fun posterToDisk(key: String, url: String?) = writeEntry(key, url ?: "NONE")

    fun readDetails(key: String): TmdbDetails? = readEntry("details:$key")?.optJSONObject("v")?.let { o ->
        TmdbDetails(
            o.optInt("tmdbId"), o.optString("title"), o.optString("backdrop"), o.optString("poster"),
            o.optString("overview"), o.optString("year"), o.optString("rating"), o.optString("genres"),
            o.optString("runtime"), o.optInt("seasons"),
        )
    }

    fun writeDetails(key: String, d: TmdbDetails) = writeEntry(
        "details:$key",
        JSONObject().put("tmdbId", d.tmdbId).put("title", d.title).put("backdrop", d.backdrop)
            .put("poster", d.poster).put("overview", d.overview).put("year", d.year).put("rating", d.rating)
            .put("genres", d.genres).put("runtime", d.runtime).put("seasons", d.seasons),
    )

    fun readEpisodes(key: String): List<TmdbEpisode>? = readEntry(key)?.optJSONArray("v")?.let(::objects)?.map {
        TmdbEpisode(it.optInt("number"), it.optString("overview"), it.optString("still"), it.optString("airDate"), it.optString("name"))
    }

    fun writeEpisodes(key: String, episodes: List<TmdbEpisode>) = writeEntry(key, JSONArray(episodes.map {
        JSONObject().put("number", it.number).put("overview", it.overview).put("still", it.still)
            .put("airDate", it.airDate).put("name", it.name)
    }))

    fun readExtras(key: String): TmdbExtras? = readEntry(key)?.optJSONObject("v")?.let { o ->
        TmdbExtras(
            logo = o.optString("logo"),
            age = o.optString("age"),
            cast = o.optJSONArray("cast")?.let(::objects).orEmpty().map {
                TmdbCast(it.optString("name"), it.optString("character"), it.optString("photo"), it.optInt("id"))
            },
            recommendations = o.optJSONArray("recommendations")?.let(::objects).orEmpty().map {
                Trend(
                    it.optString("title"), it.optString("originalTitle"), it.optString("poster"), it.optString("backdrop"),
                    it.optString("overview"), it.optString("year"), it.optString("rating"), it.optBoolean("isSeries"),
                )
            },
            collectionId = o.optInt("collectionId"),
            collectionName = o.optString("collectionName"),
            trailer = o.optString("trailer"),
        )
    }

    fun writeExtras(key: String, e: TmdbExtras) = writeEntry(
        key,
        JSONObject().put("logo", e.logo).put("age", e.age)
            .put("cast", JSONArray(e.cast.map {
                JSONObject().put("name", it.name).put("character", it.character).put("photo", it.photo).put("id", it.id)
            }))
            .put("recommendations", JSONArray(e.recommendations.map {
                JSONObject().put("title", it.title).put("originalTitle", it.originalTitle).put("poster", it.poster)
                    .put("backdrop", it.backdrop).put("overview", it.overview).put("year", it.year)
                    .put("rating", it.rating).put("isSeries", it.isSeries)
            }))
            .put("collectionId", e.collectionId).put("collectionName", e.collectionName).put("trailer", e.trailer),
    )

    /** A stored {"v", "cachedAt"} entry under seven days old, or null. */
    private fun readEntry(key: String): JSONObject? =
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getString(key, null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.takeIf { System.currentTimeMillis() - it.optLong("cachedAt") < DISK_MAX_AGE_MS }

    private fun writeEntry(key: String, value: Any) {
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putString(key, JSONObject().put("v", value).put("cachedAt", System.currentTimeMillis()).toString())
            ?.apply()
    }

    private fun image(path: String, size: String): String =
        path.takeIf { it.isNotBlank() && it != "null" }?.let { "https://image.tmdb.org/t/p/$size$it" }.orEmpty()

    private fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).mapNotNull(array::optJSONObject)
}

/*
 * Picks the program airing at now (start inclusive, end exclusive) and the first later one. Both
 * searches scan in list order, so the list must be sorted by start.
 *
 * Fetches a channel's programme guide from a player_api.php panel and turns the JSON listings into
 * EpgProgram lists sorted by start time. Public calls read credentials from Session.snapshot() and
 * go through a shared cache keyed by profile, server and channel key. Only the cache loader asks
 * PanelGuard for permission and fetches on the IO dispatcher.
 */
package com.brabevex.player

import android.os.SystemClock
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Programa en curso y el siguiente: el siguiente empieza al acabar el actual,
 * o después de `now` si no hay ninguno en curso.
 */
fun currentAndNext(programs: List<EpgProgram>, now: Long): Pair<EpgProgram?, EpgProgram?> {
    val current = programs.firstOrNull { it.startMs <= now && now < it.endMs }
    val next = programs.firstOrNull { if (current != null) it.startMs >= current.endMs else it.startMs > now }
    return current to next
}

object EpgRepository {
    /**
     * The cache clock is elapsedRealtime, which is monotonic and not moved by changes to the
     * device wall clock.
     */
    private val cache = ScheduleCache(SystemClock::elapsedRealtime)

    suspend fun currentNext(channelId: String): Pair<EpgProgram?, EpgProgram?> =
        currentNext(channelId, Session.snapshot())

    suspend fun schedule(channelId: String): List<EpgProgram> =
        scheduleOrNull(channelId).orEmpty()

    suspend fun scheduleOrNull(channelId: String): List<EpgProgram>? =
        scheduleOrNull(channelId, Session.snapshot())

    /**
     * A missing schedule becomes an empty list, paired with the current wall-clock time in
     * milliseconds.
     */
    suspend fun currentNext(channelId: String, creds: ServiceCredentials): Pair<EpgProgram?, EpgProgram?> =
        currentAndNext(scheduleOrNull(channelId, creds).orEmpty(), System.currentTimeMillis())

    private suspend fun scheduleOrNull(channelId: String, creds: ServiceCredentials): List<EpgProgram>? {
        if (channelId.isBlank()) return null
        return cache.get(creds.profileId, creds.server, channelId) {
            val url = "${creds.server}/player_api.php" +
                "?username=${enc(creds.user)}&password=${enc(creds.pass)}" +
                "&action=get_short_epg&stream_id=${enc(channelId)}&limit=4"
            // When PanelGuard refuses the URL, the loader yields null instead of making the
            // request.
            if (!PanelGuard.acquire(url)) return@get null
            withContext(Dispatchers.IO) { fetch(url) }
        }
    }

    suspend fun guideDay(channelId: String): List<EpgProgram>? {
        val creds = Session.snapshot()
        // The "day:" prefix keeps the day table apart from the short schedule cached under the
        // bare channel id.
        val day = cache.get(creds.profileId, creds.server, "day:$channelId") {
            val url = "${creds.server}/player_api.php" +
                "?username=${enc(creds.user)}&password=${enc(creds.pass)}" +
                "&action=get_simple_data_table&stream_id=${enc(channelId)}&limit=200"
            if (!PanelGuard.acquire(url)) return@get null
            // fetch has already sorted by start, so take(200) keeps the 200 earliest programmes.
            withContext(Dispatchers.IO) { fetch(url)?.take(200) }
        }
        // A null or empty day table falls back to the short schedule; if that is also null, the
        // original null or empty list is returned.
        return if (day.isNullOrEmpty()) scheduleOrNull(channelId, creds) ?: day else day
    }

    private fun fetch(url: String): List<EpgProgram>? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000
                readTimeout = 6000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "IPTVSmartersPlayer")
            }
            val code = conn.responseCode
            // A 403 or 429 marks the panel blocked, and the non-2xx check below then returns null.
            if (code == 403 || code == 429) PanelGuard.markBlocked(url, "http=$code")
            if (code !in 200..299) return null
            val raw = conn.inputStream.bufferedReader().use { it.readText() }
            val token = JSONTokener(raw)
            val root = token.nextValue()
            // nextClean returns character 0 only at end of input, so any text after the JSON value
            // rejects the response.
            if (token.nextClean().code != 0) return null
            val listings = when (root) {
                is JSONObject -> root.optJSONArray("epg_listings") ?: return null
                is JSONArray -> root
                else -> throw JSONException("Expected EPG JSON")
            }
            // An empty array gives an empty list, while listings that all fail to parse give null.
            if (listings.length() == 0) return emptyList()
            (0 until listings.length()).mapNotNull { index ->
                parse(listings.optJSONObject(index))
            }.takeIf { it.isNotEmpty() }?.sortedBy { it.startMs }
        } catch (_: JSONException) {
            null
        } catch (_: IOException) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun parse(o: JSONObject?): EpgProgram? {
        o ?: return null
        // Each bound prefers the *_timestamp key and falls back to start or end; missing, zero or
        // negative values drop the programme. For start_timestamp 0 and start 1200, startMs is
        // 1200000.
        val startSec = o.optLong("start_timestamp", 0).takeIf { it > 0 }
            ?: o.optLong("start", 0).takeIf { it > 0 } ?: return null
        val stopSec = o.optLong("stop_timestamp", 0).takeIf { it > 0 }
            ?: o.optLong("end", 0).takeIf { it > 0 } ?: return null
        // Timestamps are in seconds; the upper bound keeps the millisecond value from overflowing.
        if (stopSec <= startSec || stopSec > Long.MAX_VALUE / 1000) return null
        return EpgProgram(
            title = decode(o.optString("title")),
            description = decode(o.optString("description")),
            startMs = startSec * 1000,
            endMs = stopSec * 1000,
        )
    }

    /**
     * Titles and descriptions are tried as Base64 UTF-8. Text that fails to decode, or that
     * decodes to blank, is returned unchanged.
     */
    private fun decode(s: String): String {
        if (s.isBlank()) return ""
        return runCatching { String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8) }
            .getOrDefault(s)
            .trim()
            .ifBlank { s }
    }

    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")
}

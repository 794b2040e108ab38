/*
 * Fetches one VOD item's details and builds an XtreamVodInfo from its info object, returning null
 * if the request, the info object or parsing fails.
 */
package com.brabevex.player

import org.json.JSONArray
import org.json.JSONObject

internal class VodInfoLoader(
    private val base: String,
    private val user: String,
    private val pass: String,
    private val vodId: String,
) {
    suspend fun load(): XtreamVodInfo? {
        // A null response ends the load with null before any parsing.
        val text = XtreamApi.get(
            XtreamApi.api(base, user, pass, "get_vod_info") + "&vod_id=" + XtreamApi.enc(vodId)
        ) ?: return null
        return parse(text)
    }

    companion object {
        /** Builds the info from a get_vod_info answer; null when it holds no info object or fails to parse. */
        fun parse(text: String): XtreamVodInfo? {
            return runCatching {
                val root = JSONObject(text)
                val info = root.optJSONObject("info") ?: return null
                // The server may send the literal text "null"; it is treated as empty.
                XtreamVodInfo(
                    plot = info.optString("plot").let { if (it == "null") "" else it },
                    backdrop = info.opt("backdrop_path").let { backdrop ->
                        when (backdrop) {
                            is JSONArray -> backdrop.optString(0)
                            // A missing key gives empty text, and an array uses its first element.
                            null -> ""
                            else -> backdrop.toString()
                        }
                    }.let { if (it == "null") "" else it },
                    rating = info.optString("rating").let { if (it == "null") "" else it },
                    year = info.optString("releasedate").take(4).let { if (it == "null") "" else it },
                    genre = info.optString("genre").let { if (it == "null") "" else it },
                    duration = info.optString("duration").let { if (it == "null") "" else it },
                    tmdbId = info.optString("tmdb_id").trim().toIntOrNull()
                        ?: info.optString("tmdb").trim().toIntOrNull()
                        ?: 0,
                )
            }.getOrNull()
        }
    }
}


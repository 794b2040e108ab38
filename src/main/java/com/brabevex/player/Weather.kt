/*
 * Provides current weather for the device's approximate location, using an IP lookup for
 * coordinates and city and Open-Meteo for Fahrenheit temperature and weather code. refreshIfStale
 * fetches both, stores temp, code, city and a timestamp in private SharedPreferences, and returns
 * a WeatherNow. cached rebuilds a WeatherNow from those prefs with no network access. Both paths
 * map the stored code through describe to get the glyph and label.
 */
package com.brabevex.player

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Clima actual: la ciudad se deduce por IP (ipapi.co); el tiempo sale de open-meteo.
 * Se cachea en prefs y se refresca en background como mucho cada 45min.
 */
object Weather {
    private const val PREFS = "m327_weather"
    /**
     * 45 minutes is 2,700,000 ms; while the stored timestamp is younger than this, refreshIfStale
     * skips the network.
     */
    private const val MAX_AGE_MS = 45L * 60L * 1000L

    fun cached(context: Context): WeatherNow? {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Int.MIN_VALUE marks a temperature that was never stored, so this returns null until one
        // refresh has succeeded.
        val temp = sp.getInt("temp", Int.MIN_VALUE)
        if (temp == Int.MIN_VALUE || !sp.contains("code")) return null
        val (glyph, label) = describe(sp.getInt("code", 0))
        return WeatherNow(temp, glyph, label, sp.getString("city", "") ?: "")
    }

    /** Actualiza si la caché tiene >45min. Devuelve el ahora actualizado o null si no hizo falta / falló. */
    suspend fun refreshIfStale(context: Context): WeatherNow? {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With no stored code, age is measured from 0, so the first call always fetches.
        val updated = if (sp.contains("code")) sp.getLong("updated", 0L) else 0L
        if (System.currentTimeMillis() - updated < MAX_AGE_MS) return null
        return withContext(Dispatchers.IO) {
            // Any network, HTTP-status or JSON error becomes null and leaves prefs untouched, so
            // no timestamp is written and the next call tries again.
            runCatching {
                val (lat, lon, city) = locate()
                val json = get("https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&current=temperature_2m,weather_code&temperature_unit=fahrenheit&timezone=auto")
                val cur = JSONObject(json).getJSONObject("current")
                // Truncates toward zero, so 71.9 becomes 71 and -3.7 becomes -3.
                val temp = cur.getDouble("temperature_2m").toInt()
                // A missing code falls back to 0, which describe maps to clear.
                val code = cur.optInt("weather_code", 0)
                val (glyph, label) = describe(code)
                // apply writes asynchronously, and the returned value does not wait for it.
                sp.edit().putInt("temp", temp).putInt("code", code).putString("city", city).putLong("updated", System.currentTimeMillis()).apply()
                WeatherNow(temp, glyph, label, city)
            }.getOrNull()
        }
    }

    private fun locate(): Triple<Double, Double, String> {
        // A missing city becomes an empty string, but missing coordinates throw and abort the
        // whole refresh.
        val j = JSONObject(get("https://ipapi.co/json/"))
        return Triple(j.getDouble("latitude"), j.getDouble("longitude"), j.optString("city"))
    }

    /**
     * Blocking request, run only inside the IO dispatcher here. It has 6-second connect and read
     * timeouts, throws on any status outside 2xx, and disconnects in every case.
     */
    private fun get(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000; readTimeout = 6000; requestMethod = "GET"
            setRequestProperty("User-Agent", "NoveraPlayer/4.3.2")
        }
        return try {
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    /** WMO weather code → (glifo, etiqueta). */
    private fun describe(code: Int): Pair<String, Int> = when (code) {
        0 -> "☀️" to R.string.weather_clear
        1, 2 -> "🌤️" to R.string.weather_partly
        3 -> "☁️" to R.string.weather_cloudy
        45, 48 -> "🌫️" to R.string.weather_fog
        in 51..57 -> "🌦️" to R.string.weather_drizzle
        in 61..67, in 80..82 -> "🌧️" to R.string.weather_rain
        in 71..77, in 85..86 -> "❄️" to R.string.weather_snow
        in 95..99 -> "⛈️" to R.string.weather_storm
        else -> "☀️" to R.string.weather_clear
    }
}

/*
 * Reads and writes the player's user settings in one private SharedPreferences file, with one key
 * per setting. Enum settings are stored by name and parsed back with valueOf, so a stored name
 * that no longer matches a constant falls back to the default. Every setter calls apply, so later
 * reads see the new value at once while the disk write happens in the background.
 */
package com.brabevex.player

import android.content.Context
import android.content.SharedPreferences

object PlayerPreferences {
    private const val PREFS = "m327_player_preferences"
    private const val ENGINE = "engine"
    private const val AUTOPLAY = "autoplay_next"
    private const val AUDIO = "audio_language"
    private const val SUBTITLE = "subtitle_language"
    private const val ASPECT = "aspect_ratio"
    private const val INTERFACE_LANGUAGE = "interface_language"
    private const val TIME_ZONE = "time_zone"
    private const val LIVE_PREVIEW = "live_preview_mode"

    /**
     * valueOf throws for an unknown or empty name, and runCatching turns that into AUTOMATIC; a
     * stored "EXO" therefore reads as AUTOMATIC.
     */
    fun engine(context: Context): PlayerEngine = runCatching {
        PlayerEngine.valueOf(prefs(context).getString(ENGINE, "AUTOMATIC").orEmpty())
    }.getOrDefault(PlayerEngine.AUTOMATIC)

    fun setEngine(context: Context, value: PlayerEngine) = prefs(context).edit().putString(ENGINE, value.name).apply()

    /**
     * Autoplay of the next item is on until the user turns it off.
     */
    fun autoplayNext(context: Context): Boolean = prefs(context).getBoolean(AUTOPLAY, true)

    fun setAutoplayNext(context: Context, value: Boolean) = prefs(context).edit().putBoolean(AUTOPLAY, value).apply()

    /**
     * The elvis covers a stored null, so callers always get at least "auto".
     */
    fun audioLanguage(context: Context): String = prefs(context).getString(AUDIO, "auto") ?: "auto"

    fun setAudioLanguage(context: Context, value: String) = prefs(context).edit().putString(AUDIO, value).apply()

    /**
     * Subtitles default to "off"; the elvis likewise keeps the result non-null.
     */
    fun subtitleLanguage(context: Context): String = prefs(context).getString(SUBTITLE, "off") ?: "off"

    fun setSubtitleLanguage(context: Context, value: String) = prefs(context).edit().putString(SUBTITLE, value).apply()

    /**
     * Same pattern as engine: an unreadable stored name gives ZOOM.
     */
    fun aspect(context: Context): PlayerAspect = runCatching {
        PlayerAspect.valueOf(prefs(context).getString(ASPECT, "ZOOM").orEmpty())
    }.getOrDefault(PlayerAspect.ZOOM)

    fun setAspect(context: Context, value: PlayerAspect) = prefs(context).edit().putString(ASPECT, value.name).apply()

    /** Tag of the app's display language; defaults to "en". */
    fun interfaceLanguage(context: Context): String = prefs(context).getString(INTERFACE_LANGUAGE, "en") ?: "en"

    fun setInterfaceLanguage(context: Context, value: String) =
        prefs(context).edit().putString(INTERFACE_LANGUAGE, value).apply()

    /** Chosen time zone id; empty means follow the device. */
    fun timeZone(context: Context): String = prefs(context).getString(TIME_ZONE, "").orEmpty()

    fun setTimeZone(context: Context, value: String) =
        prefs(context).edit().putString(TIME_ZONE, value).apply()

    /**
     * The stored live preview mode; without a valid stored value, manual on
     * low-resource devices and automatic otherwise.
     */
    fun livePreviewMode(context: Context): LivePreviewMode =
        prefs(context).getString(LIVE_PREVIEW, null)
            ?.let { runCatching { LivePreviewMode.valueOf(it) }.getOrNull() }
            ?: if (PerformanceProfile.isLowResource()) LivePreviewMode.MANUAL else LivePreviewMode.AUTOMATIC

    fun setLivePreviewMode(context: Context, value: LivePreviewMode) =
        prefs(context).edit().putString(LIVE_PREVIEW, value.name).apply()

    /**
     * Every accessor looks the file up by name again, so all readers and writers share the same
     * store.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

/*
 * Formats times, dates and grid labels for one locale and one time zone, and rounds instants down
 * to half-hour slots in that zone. The companion's from reads the configuration locale and the
 * stored zone id, and the constructor resolves the zone before building its formatters. slot adds
 * the zone offset before taking the remainder, so with an offset of -5h an instant at 14:47 local
 * loses 17 minutes and lands on 14:30 local.
 */
package com.brabevex.player

import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A clock resolved from two independent choices: a [Locale] for how the time and
 * date are written, and a [TimeZone] for the zone they are written in.
 */
class PlayerClock(private val locale: Locale, val stored: String) {

    /**
     * A blank id follows the device default; TimeZone.getTimeZone gives GMT for an id it does not
     * recognize.
     */
    val zone: TimeZone = if (stored.isBlank()) TimeZone.getDefault() else TimeZone.getTimeZone(stored)

    /**
     * zone is declared above the formatter fields, so it is already set when each formatter is
     * built here.
     */
    private fun format(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, locale).apply { timeZone = zone }

    private val hour = format("h:mm a")
    /**
     * Spanish puts the day before the month, as in "miércoles, 16 de julio"; other languages write
     * month then day.
     */
    private val day = format(if (locale.language == "es") "EEEE, d 'de' MMMM" else "EEEE, MMMM d")
    private val offset = format("Z")

    /** "2:30 PM" in the clock's time zone. */
    fun time(ms: Long): String = hour.format(Date(ms))

    /** "Wednesday, July 16" in the clock's language, first letter title-cased. */
    fun date(ms: Long): String = day.format(Date(ms)).replaceFirstChar {
        // Uses a locale-aware title case, so "miércoles" becomes "Miércoles"; an uppercase first
        // letter is kept.
        if (it.isLowerCase()) it.titlecase(locale) else it.toString()
    }

    /** The start of the half hour that [ms] falls in, measured in the clock's zone. */
    fun slot(ms: Long): Long = ms - (ms + zone.getOffset(ms)) % 1_800_000L

    /**
     * A grid column label. The UTC offset is appended when the zone's offset changes
     * within an hour of [ms], so times around a clock change stay unambiguous.
     */
    fun axis(ms: Long): String {
        // The offset is compared with the offsets one hour before and one hour after ms.
        val now = zone.getOffset(ms)
        // Only a lower offset within an hour either side ends steadiness: 30 minutes before a
        // change from -4h to -5h, the later offset is smaller, so the label gains the offset.
        val steady = zone.getOffset(ms - 3_600_000L) <= now && zone.getOffset(ms + 3_600_000L) >= now
        return if (steady) time(ms) else "${time(ms)} ${offset.format(Date(ms))}"
    }

    /** The zone's display name, in its daylight form when [now] falls in daylight time. */
    fun zoneName(now: Long, style: Int): String =
        zone.getDisplayName(zone.inDaylightTime(Date(now)), style, locale)

    companion object {
        /** Builds a clock from the configuration's locale and the stored time zone. */
        fun from(ctx: Context): PlayerClock {
            val configuration = ctx.resources.configuration
            // API 24 and later read the first entry of the locale list; older versions read the
            // single configuration locale.
            val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) configuration.locales[0] else configuration.locale
            return PlayerClock(locale ?: Locale.getDefault(), PlayerPreferences.timeZone(ctx))
        }
    }
}

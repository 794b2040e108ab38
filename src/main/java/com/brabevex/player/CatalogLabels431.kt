/*
 * Builds a short catalog label by joining a quality tag found in the title, a year, optional extra
 * text and a rating. score normalises a rating string to at most one decimal place, and text tries
 * primary values first, then alternates.
 */
package com.brabevex.player

import java.util.Locale

internal object CatalogLabels431 {
    private val date = Regex("")
    private val taggedYear = Regex("")
    private val decimal = Regex("")
    private val quality = Regex(
        "",
    )

    private fun yearOf(value: String): String? =
        date.matchEntire(value.trim())?.groupValues?.getOrNull(1)

    /**
     * Commas become points and values outside (0, 10] are rejected. With more than one decimal
     * digit the value is rounded HALF_UP to one place and trailing zeros are stripped, so "7.45"
     * gives "7.5" and "8.00" gives "8".
     */
    fun score(value: String): String? {
        val trimmed = value.trim().replace(',', '.')
        if (!decimal.matches(trimmed)) return null
        val number = trimmed.toDoubleOrNull() ?: return null
        if (number <= 0.0 || number > 10.0) return null
        val clean = if (trimmed.substringAfter('.', "").length > 1) {
            java.math.BigDecimal(trimmed)
                .setScale(1, java.math.RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString()
        } else if ('.' in trimmed) {
            trimmed.trimEnd('0').trimEnd(*charArrayOf())
        } else {
            trimmed
        }
        return clean
    }

    fun text(
        name: String,
        year: String,
        rating: String,
        extra: String = "",
        alternateYear: String = "",
        alternateRating: String = "",
        tmdb: Boolean = false,
    ): String {
        val quality = quality.find(name)?.value
            ?.uppercase(Locale.ROOT)
            ?.replace('P', 'p')
        // The year comes from the year argument, then alternateYear, then a year tag in the name,
        // each checked by yearOf.
        val resolvedYear = yearOf(year)
            ?: yearOf(alternateYear)
                ?: taggedYear.find(name)?.groupValues?.getOrNull(1)?.let(::yearOf)
        // alternateRating is used only when rating is not a valid score; tmdb changes only the
        // text of the primary score.
        val resolvedRating = score(rating)
            ?.let { if (tmdb) "" + it + "" else "" + it }
                ?: score(alternateRating)?.let { "" + it }
        // Missing parts and blank extra text are left out before joining.
        return listOfNotNull(
            quality,
            resolvedYear,
            extra.ifBlank { null },
            resolvedRating,
        ).joinToString("")
    }
}

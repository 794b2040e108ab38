/*
 * TMDB values shared by the Tmdb helpers: one entry of a TMDB list and the details of one movie
 * or series. Image fields hold full image URLs, or "" when TMDB has none.
 */
package com.brabevex.player

/** One movie or series from a TMDB list; year is the release year's four digits, rating "7.5" form. */
data class Trend(
    val title: String,
    val originalTitle: String,
    val poster: String,
    val backdrop: String,
    val overview: String,
    val year: String,
    val rating: String,
    val isSeries: Boolean,
)

/** Details of one matched title; seasons is 0 for movies, runtime "" when unknown. */
data class TmdbDetails(
    val tmdbId: Int,
    val title: String,
    val backdrop: String,
    val poster: String,
    val overview: String,
    val year: String,
    val rating: String,
    val genres: String,
    val runtime: String,
    val seasons: Int,
)

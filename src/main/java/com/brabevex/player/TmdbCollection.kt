package com.brabevex.player

// Saga/franquicia (TMDB collection): id, nombre, backdrop y las pelis que
// la forman.
data class TmdbCollection(
    val id: Int,
    val name: String,
    val backdrop: String,
    val parts: List<Trend>
)

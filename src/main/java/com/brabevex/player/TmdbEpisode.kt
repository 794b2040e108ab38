package com.brabevex.player

/** Info detallada de un episodio cuando solo hay número (títulos M3U tipo «Cap.506»). */
data class TmdbEpisode(
    val number: Int,
    val overview: String,
    val still: String,
    val airDate: String,
    /** Nombre real del capítulo; vacío si no se conoce. */
    val name: String = "",
)

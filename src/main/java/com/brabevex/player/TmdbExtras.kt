package com.brabevex.player

/** Extras para una ficha: logo, clasificación por edad, trailer, reparto y similares. */
data class TmdbExtras(
    val logo: String,
    val age: String,
    val cast: List<TmdbCast>,
    val recommendations: List<Trend>,
    /** ID de la Colección (saga) a la que pertenece, si hay; 0 = no es de ninguna saga. */
    val collectionId: Int = 0,
    val collectionName: String = "",
    /** Clave de YouTube del trailer; vacío si no hay. */
    val trailer: String = "",
)

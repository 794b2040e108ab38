/*
 * Turns a row's filter string into a scene image URL for a genre card by joining a fixed image
 * host, a size segment and a path kept per filter. The lookup is exact, so the filter text must
 * match a key character for character.
 */
package com.brabevex.player

/**
 * Escenas (fotogramas servidos por TMDB) para la tarjeta de un género.
 * La clave es el mismo filtro TMDB de la fila.
 */
object GenreLook {
    private const val IMG = "https://image.tmdb.org/t/p/"

    /**
     * Keys use the same filter strings as the rows; a filter missing here gets no image and no
     * fallback.
     */
    private val SCENES = mapOf(
        "with_genres=28" to "/7I6VUdPj6tQECNHdviJkUHD2u89.jpg",
        "with_genres=35" to "/iuRVt8tFiXDPGgzavhuSa3QHRxD.jpg",
        "with_genres=27" to "/tcheoA2nPATCm2vvXw2hVQoaEFD.jpg",
        "with_keywords=9715" to "/7RyHsO4yDXtBv1zUU3mTpHeQ0d5.jpg",
        "with_genres=16" to "/1ntePsIqeklfmrQJqZPncCydsqY.jpg",
        "with_genres=53" to "/iWak7wT0j6ycCc8lKr4NBz9c7n5.jpg",
        "with_genres=878" to "/8sNiAPPYU14PUepFNeSNGUTiHW.jpg",
        "with_keywords=10175" to "/cCvp5Sni75agCtyJkNOMapORUQV.jpg",
        "with_genres=80" to "/ejdD20cdHNFAYAN2DlqPToXKyzx.jpg",
        "with_genres=10749" to "/sCzcYW9h55WcesOqA12cgEr9Exw.jpg",
        "with_genres=18" to "/v8xVDqt8uCul3c3mgx4VpGCwxJC.jpg",
        "with_genres=10751" to "/3G1Q5xF40HkUBJXxt2DQgQzKTp5.jpg",
        "with_keywords=779" to "/69QJSMkm5Hh0x9fLElZ8hjv5N4P.jpg",
        "with_keywords=207317" to "/ih2xVgeMS8R5WUetYE8Mr9hVTlB.jpg",
        "with_genres=99" to "/z2uuQasY4gQJ8VDAFki746JWeQJ.jpg"
    )

    /**
     * URL de la escena del género, o cadena vacía si no hay una asignada.
     * `large` elige w1280 en vez de w780.
     */
    fun image(filter: String, large: Boolean = false): String {
        // Unknown filters return before any URL is built.
        val path = SCENES[filter] ?: return ""
        // Example: "with_genres=35" with large=false gives the host, then "w780", then that key's
        // path.
        return "$IMG${if (large) "w1280" else "w780"}$path"
    }
}

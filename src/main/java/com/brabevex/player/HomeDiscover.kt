/*
 * Builds two Home rows: saga tiles from a fixed list of TMDB collection ids, kept only when the
 * catalog owns at least two of their parts, and genre tiles from a curated list labelled in the
 * app language. The results live in shared volatile fields keyed by profile and language.
 * needsLoad decides whether load must run, sagas and genres read the cached lists, and open routes
 * a tapped tile by its categoryId.
 */
package com.brabevex.player

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Filas de descubrimiento de la Home: SAGAS (colecciones TMDB con 2+ títulos
 * en vuestro catálogo) y GÉNEROS/ETIQUETAS (géneros + keywords curadas).
 */
object HomeDiscover {

    /**
     * These markers become the categoryId of every built tile, and open() switches on them.
     */
    const val SAGAS_ID = "__sagas"
    const val GENRES_ID = "__genres"

    /** IDs de colecciones TMDB que se ofrecen como sagas. */
    private val SAGAS = listOf(
        9485, 1241, 86311, 10194, 10, 328, 87359, 404609, 531241, 2150,
        86066, 8354, 8650, 295, 131635, 2344, 119, 748, 1570, 263,
        87096, 33514, 304, 945, 230, 645, 9743, 420, 2806
    )

    /** Géneros/etiquetas curadas, por idioma de la app. */
    private val GENRES = listOf(
        Triple("Acción", "Action", "with_genres=28"),
        Triple("Comedia", "Comedy", "with_genres=35"),
        Triple("Terror", "Horror", "with_genres=27"),
        Triple("Superhéroes", "Superheroes", "with_keywords=9715"),
        Triple("Animación", "Animation", "with_genres=16"),
        Triple("Suspenso", "Thriller", "with_genres=53"),
        Triple("Ciencia ficción", "Sci-Fi", "with_genres=878"),
        Triple("Narcos y cárteles", "Cartels", "with_keywords=10175"),
        Triple("Crimen", "Crime", "with_genres=80"),
        Triple("Romance", "Romance", "with_genres=10749"),
        Triple("Drama", "Drama", "with_genres=18"),
        Triple("Familia", "Family", "with_genres=10751"),
        Triple("Artes marciales", "Martial arts", "with_keywords=779"),
        Triple("Navidad", "Christmas", "with_keywords=207317"),
        Triple("Documentales", "Documentaries", "with_genres=99")
    )

    /**
     * An empty loadedFor means nothing usable is loaded. The loading flag stops a second load from
     * starting while one is running.
     */
    @Volatile private var sagaList: List<MediaItemX> = emptyList()
    @Volatile private var genreList: List<MediaItemX> = emptyList()
    @Volatile private var genreLanguage = ""
    @Volatile private var loadedFor = ""
    @Volatile private var loading = false

    /**
     * A list built for another profile is never returned, so a profile switch shows empty rows
     * until the next load finishes.
     */
    fun sagas(profileId: String): List<MediaItemX> =
        if (loadedFor == profileId) sagaList else emptyList()

    fun genres(profileId: String): List<MediaItemX> =
        if (loadedFor == profileId) genreList else emptyList()

    /**
     * Only an English first locale gives "en". Every other language falls back to the Spanish
     * labels.
     */
    private fun language(context: Context): String =
        if (context.resources.configuration.locales[0].language == "en") "en" else "es"

    /** Hay que (re)cargar: primera vez de este perfil o cambio de idioma. */
    fun needsLoad(context: Context, profileId: String): Boolean =
        !loading && (loadedFor != profileId || genreLanguage != language(context))

    /**
     * Carga sagas (colecciones TMDB con 2+ títulos vuestros) y géneros
     * (con el idioma actual).
     * @return true si hay que refrescar la Home.
     */
    suspend fun load(context: Context, profileId: String): Boolean {
        if (!needsLoad(context, profileId)) return false
        loading = true
        try {
            val isEn = language(context) == "en"
            genreLanguage = language(context)
            // Each genre tile's id carries its query parameters, for example "gen:with_genres=35"
            // for Comedy, and open() passes them on later.
            genreList = GENRES.map { (es, en, params) ->
                MediaItemX(
                    "gen:$params", if (isEn) en else es, "",
                    GENRES_ID, MediaKind.MOVIE
                )
            }
            // A collection whose fetch throws is silently dropped instead of failing the whole
            // load.
            val collections = SAGAS.mapNotNull { id ->
                runCatching { Tmdb.collection(id) }.getOrNull()
            }
            // Fichas del catálogo que coinciden con las partes de las colecciones.
            val partItems = TmdbMatch.owned(
                context,
                collections.flatMap { it.parts },
                MediaKind.MOVIE,
                2000
            )
            // Matching works on normalized title keys. A part counts as owned if either its title
            // or its original title matches one of these keys.
            val ownedKeys = partItems.map { Tmdb.titleKey(it.name) }.toHashSet()
            sagaList = collections.mapNotNull { collection ->
                val owned = collection.parts.count {
                    Tmdb.titleKey(it.title) in ownedKeys ||
                        Tmdb.titleKey(it.originalTitle) in ownedKeys
                }
                // Example: a collection of three films with two matched in the catalog is kept,
                // and its count text is built from 2.
                if (owned < 2) return@mapNotNull null // 1 título no es saga
                MediaItemX(
                    id = "col:${collection.id}",
                    name = collection.name,
                    image = collection.parts.first().poster,
                    categoryId = SAGAS_ID,
                    kind = MediaKind.MOVIE,
                    plot = context.getString(R.string.saga_count, owned),
                    backdrop = collection.backdrop
                )
            }
            // If every collection fetch failed, loadedFor stays empty. needsLoad is then true
            // again and the next call retries, and both rows stay hidden in the meantime even
            // though genreList was filled.
            loadedFor = if (collections.isEmpty()) "" else profileId
            return true
        } finally {
            loading = false
        }
    }

    /** Abre un item de sagas (→ su colección) o género (→ grid con filtro). */
    fun open(activity: Activity, item: MediaItemX): Boolean {
        return when (item.categoryId) {
            SAGAS_ID -> {
                // An id that cannot be parsed after stripping "col:" is passed as 0.
                TitleOpener.openCollection(
                    activity,
                    item.id.removePrefix("col:").toIntOrNull() ?: 0,
                    item.name,
                    item.backdrop
                )
                true
            }
            GENRES_ID -> {
                activity.startActivity(
                    Intent(activity, CatalogActivity::class.java)
                        .putExtra("mode", "tmdb")
                        .putExtra("tmdbType", "genre")
                        .putExtra("tmdbFilter", item.id.removePrefix("gen:"))
                        .putExtra("categoryName", item.name)
                )
                true
            }
            else -> false
        }
    }
}

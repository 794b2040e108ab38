/*
 * Shows only the TMDb list entries the user can actually play, by matching them against the user's
 * catalogue by title. Normalized keys from each entry's title and original title drive a single
 * title search with the session credentials. The results are filtered by the profile's content
 * guard and grouped by key. The list is then walked in its own order to pick a provider item close
 * in year. Each pick takes the provider's data, with TMDb filling any gaps, and the output is cut
 * to max.
 */
package com.brabevex.player

import android.content.Context
import kotlin.math.abs

/**
 * Cruza listas de TMDb (Tendencias/Descubrir/Próximos/Top vistas) con el catálogo REAL
 * del usuario, para que SOLO se muestre y reproduzca lo que tiene en su cuenta.
 * El emparejamiento es por TÍTULO, usando las credenciales de la sesión.
 */
object TmdbMatch {

    /**
     * Devuelve, en el orden de las tendencias, los títulos que el usuario SÍ tiene
     * (con su id real de su proveedor para reproducir). Filtra por año cercano para
     * no confundir homónimos (p. ej. "Mercurio" 1994 vs "Mercurio" 2024).
     */
    suspend fun owned(
        context: Context,
        trends: List<Trend>,
        kind: MediaKind,
        max: Int = 40,
    ): List<MediaItemX> {
        // An empty list returns before the session, guard or network are touched.
        if (trends.isEmpty()) return emptyList()

        // Both titles go into the search, so a provider item filed under either the translated or
        // the original name can match. Null or blank keys are dropped.
        val keys = HashSet<String>()
        trends.forEach { tr ->
            Tmdb.titleKey(tr.title)?.let { if (it.isNotBlank()) keys.add(it) }
            Tmdb.titleKey(tr.originalTitle)?.let { if (it.isNotBlank()) keys.add(it) }
        }

        val session = Session.snapshot()
        // Busca por los títulos de la lista; si la búsqueda falla no hay resultados.
        // La guarda de contenido del perfil se aplica aquí sobre lo encontrado.
        val guard = ContentGuard.current(context)
        val bucket = HashMap<String?, MutableList<MediaItemX>>()
        // Any failure in the search becomes an empty result, so the caller gets an empty list
        // instead of an exception. The guard filters before bucketing, so blocked items can never
        // be picked.
        val found = runCatching {
            XtreamApi.findByTitles(session.server, session.user, session.pass,
                CatalogRequest(context.applicationContext, session.profileId), kind, keys)
        }.getOrDefault(emptyList()).filter { guard.allows(it) }
        found.forEach { bucket.getOrPut(Tmdb.titleKey(it.name)) { mutableListOf() }.add(it) }

        val out = ArrayList<MediaItemX>()
        val seen = HashSet<String>()
        for (tr in trends) {
            val year = tr.year.toIntOrNull()
            val hit = pick(bucket, Tmdb.titleKey(tr.title), year)
                ?: pick(bucket, Tmdb.titleKey(tr.originalTitle), year)
                ?: continue
            // The same provider item can be hit by two entries, for example through title and
            // original title. Only its first occurrence is kept.
            if (!seen.add(hit.id)) continue
            // Lo del proveedor manda; TMDb rellena lo que falte. El backdrop es siempre
            // el de TMDb.
            out.add(
                hit.copy(
                    image = hit.image.ifBlank { tr.poster },
                    rating = hit.rating.ifBlank { tr.rating.takeIf { it != "0.0" } ?: "" },
                    plot = hit.plot.ifBlank { tr.overview },
                    year = hit.year.ifBlank { tr.year },
                    backdrop = tr.backdrop,
                ),
            )
        }
        return out.take(max)
    }

    /**
     * Matches a standalone year from 1920 to 2049.
     */
    private val YEAR_IN_NAME = Regex("\\b(19[2-9]\\d|20[0-4]\\d)\\b")

    /**
     * Returns the first candidate, in search order, whose year is within one of the entry's year;
     * if either year is unknown, the first candidate wins. For an entry from 2024, "Mercurio
     * (1994)" is rejected and "Mercurio 2023" is accepted.
     */
    private fun pick(index: Map<String?, List<MediaItemX>>, key: String?, year: Int?): MediaItemX? {
        val cands = index[key] ?: return null
        for (c in cands) {
            val cy = yearOf(c)
            if (year == null || cy == null || abs(cy - year) <= 1) return c
        }
        return null
    }

    /**
     * Saca el año de un título: primero del campo año; si no, el último año que
     * aparezca en el nombre, p. ej.:
     *  • "Avengers (2012)"      → paréntesis
     *  • "Avengers 2012"        → año suelto
     *  • "Avengers-2012"        → año tras guion
     */
    private fun yearOf(item: MediaItemX): Int? {
        // For a year field of "2012-05-04" this gives 2012. Otherwise the last year in the name
        // wins: "Blade Runner 2049 (2017)" gives 2017.
        item.year.take(4).toIntOrNull()?.let { return it }
        return YEAR_IN_NAME.findAll(item.name).lastOrNull()?.value?.toIntOrNull()
    }
}

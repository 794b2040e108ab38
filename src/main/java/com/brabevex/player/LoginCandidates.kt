package com.brabevex.player

import android.os.Build

/**
 * Orden y elegibilidad de URLs para el login.
 */
object LoginCandidates {

    /**
     * Grupos de dominios probados con prioridad.
     *
     * Con un SDK anterior a 25, dentro de cada grupo se prueban primero las
     * URLs HTTP y después las HTTPS.
     */
    fun groups(
        all: List<String>,
        pro: List<String>,
        regular: List<String>,
        type: String,
        sdkInt: Int = Build.VERSION_CODES.N_MR1,
    ): List<List<String>> {
        val groups = when (type) {
            "m327_pro" -> listOf(pro.ifEmpty { all }.distinct())
            "m327" -> listOf(regular.ifEmpty { all }.distinct())
            else -> {
                val proAndRegular = (pro + regular).toSet()
                listOf(
                    pro.distinct(),
                    regular.distinct(),
                    all.filterNot { it in proAndRegular }.distinct(),
                ).filter { it.isNotEmpty() }
            }
        }
        return if (sdkInt < Build.VERSION_CODES.N_MR1) {
            groups.map { group ->
                group.sortedWith(compareBy { url -> isHttps(url) })
            }
        } else {
            groups
        }
    }

    /**
     * Devuelve el primer candidato del grupo si es distinto de la URL guardada
     * y comparte su host. Se omite si es HTTPS con un SDK anterior a 25.
     */
    fun preferredOnSameHost(saved: String, group: List<String>, sdkInt: Int): String? {
        val candidate = group.firstOrNull() ?: return null
        val savedHost = PanelGuard.hostOf(saved)
        return candidate.takeIf {
            it != saved &&
                savedHost.isNotEmpty() &&
                PanelGuard.hostOf(it) == savedHost &&
                (sdkInt >= Build.VERSION_CODES.N_MR1 || !isHttps(it))
        }
    }

    private fun isHttps(url: String): Boolean = url.startsWith("https://", ignoreCase = true)

    fun select(
        all: List<String>,
        pro: List<String>,
        regular: List<String>,
        type: String,
    ): List<String> {
        // El tipo de cuenta define primero si se intenta PRO o la puerta principal.
        if (type == "m327_pro") return pro.ifEmpty { all }.distinct()
        if (type == "m327") return regular.ifEmpty { all }.distinct()
        // Otros tipos: intercalar PRO y REGULAR y añadir después el resto.
        val interleaved = ArrayList<String>()
        for (index in 0 until maxOf(pro.size, regular.size)) {
            pro.getOrNull(index)?.let(interleaved::add)
            regular.getOrNull(index)?.let(interleaved::add)
        }
        interleaved.addAll(all)
        return interleaved.distinct()
    }
}

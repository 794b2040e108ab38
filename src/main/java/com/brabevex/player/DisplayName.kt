/*
 * Turns raw catalogue titles into display text by stripping language, quality and episode markers
 * with a fixed sequence of regex replacements. It also derives a faint language tag from the raw
 * title. clean is the core pass. episode isolates the text after an SxxExx code and then runs
 * clean on it. languageTag looks only at the untouched raw string.
 */
package com.brabevex.player

/**
 * Código de VISUALIZACIÓN puro: devuelve un texto nuevo y no modifica la
 * cadena recibida.
 */
object DisplayName {

    // Tokens que hacen de un grupo "(...)" un rótulo de idioma/formato y no
    // un año ni parte del título. Se comparan con el contenido limpio.
    private val TAG_WORDS = Regex(
        "(?i)^(.*\\b(sub|subs|subtitulad[ao]s?|subtitled|latino?|lat|esp|espa[nñ]ol|" +
            "castellano|ingl[eé]s|english|eng|en|es|la|mx|dual|audio|4k|uhd|fhd|hd|sd|" +
            "cam|ts|hdcam|vose|vo|multi|doblad[ao]|extended|remastered|version)\\b.*)$"
    )

    /**
     * Matches one non-nested (...) or [...] group plus the spaces before it. Opening and closing
     * brackets need not pair, so "(x]" also matches.
     */
    private val GROUP = Regex("\\s*[(\\[]([^()\\[\\]]*)[)\\]]")

    // Rótulo abierto al FINAL del título ("Película (EN").
    private val UNCLOSED = Regex("\\s*[(\\[][^()\\[\\]]*$")

    // Prefijo de idioma al inicio: "ES: ", "EN| ", "LAT : ", "LA - "…
    private val PREFIX = Regex("^\\s*\\|?\\s*(ES|EN|LAT|LA|MX|US|SUB|4K)\\s*[|:\\-]\\s*")

    // Atributos de calidad al final: " - FHD", " | 4K", " HD"…
    private val QUALITY_TAIL = Regex("(?i)\\s*[-|]?\\s*\\b(4K|UHD|FHD|HD|SD)\\b\\s*$")

    /**
     * This is case-insensitive, so "t1e2 · " is also removed.
     */
    private val EPISODE_PREFIX = Regex("(?i)^\\s*T\\d+\\s*E\\d+\\s*·\\s*")
    private val SPACES = Regex("\\s{2,}")
    private val EDGE_SEPARATORS = Regex("^[\\s\\-|:·]+|[\\s\\-|:·]+$")

    // Marca de subtítulos, para el lenguaje del catálogo en una etiqueta tenue.
    private val SUB = Regex("(?i)subtitulad|\\bsub\\b|\\bsubs\\b|vose|english.?sub|ingl[eé]s.?sub")
    private val EPISODE_CODE = Regex("(?i)\\bS\\d{1,2}\\s*E\\d{1,3}\\b")

    /** Título para mostrar. Cae al original recortado si lo quita todo. */
    fun clean(raw: String): String {
        var s = raw
        // 1) Grupos entre paréntesis/corchetes: se caen los de idioma, se
        //    conservan los que son parte real del título o un año.
        s = GROUP.replace(s) { m ->
            val inner = m.groupValues[1].trim()
            // Example: "Matrix [Latino HD]" gives inner "Latino HD", which matches TAG_WORDS, so
            // the group is dropped. "(Parte 2)" contains no tag token, so it stays.
            if (inner.matches(TAG_WORDS)) "" else m.value
        }
        // 2) Rótulo abierto al final ("Película (EN" sin cerrar).
        s = s.replace(UNCLOSED, "")
        // 3) Prefijo de idioma ("ES: Película…").
        s = s.replace(PREFIX, "")
        // 4) Prefijo de episodio ("T1 E2 · …") y cola de calidad ("… - FHD").
        s = s.replace(EPISODE_PREFIX, "")
        // This runs after the prefixes are gone, so "ES: Película - FHD" ends as "Película".
        s = s.replace(QUALITY_TAIL, "")
        // 5) Espacios dobles y bordes.
        s = s.replace(SPACES, " ").replace(EDGE_SEPARATORS, "")
        // If the steps empty the text, e.g. raw "(Latino)", where the whole group is a tag, the
        // trimmed raw title is returned instead.
        return s.ifBlank { raw.trim() }
    }

    /**
     * Título corto de episodio: el texto que sigue al código SxxExx, limpio.
     * Sin código, se limpia el texto completo.
     */
    fun episode(raw: String): String {
        // Text up to the first "·" is discarded. With no "·", substringAfter returns the whole
        // string, and a blank remainder falls back to raw.
        val source = raw.substringAfter("·").trim().ifBlank { raw }
        val match = EPISODE_CODE.find(source) ?: return clean(source)
        // Example: "S01E03 - Piloto" matches "S01E03", leaving " - Piloto". Edge separators are
        // stripped, giving "Piloto", which is then cleaned.
        val tail = source.substring(match.range.last + 1).replace(EDGE_SEPARATORS, "").trim()
        return clean(tail)
    }

    /**
     * Etiqueta tenue de idioma derivada del título crudo. Null si no hay nada
     * que anotar.
     */
    fun languageTag(raw: String): String? = when {
        // DUAL takes precedence when both dual and subtitle markers appear.
        StreamingLook.isDual(raw) -> "DUAL"
        SUB.containsMatchIn(raw) -> "SUB"
        else -> null
    }
}

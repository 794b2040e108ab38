/*
 * Decides whether a title name is blocked by checking two lists in order: a phrase list matched
 * against a folded form of the name, then a list of exact titles compared through Tmdb.titleKey.
 * The phrase layer catches every title of a franchise, while the title layer covers single works
 * whose names share no listed phrase. The title keys are computed once, lazily, and reused for
 * every call, and neither list changes at runtime.
 */
package com.brabevex.player

import java.text.Normalizer

/**
 * Kids mode blocklist for adult or dark animation. Two layers:
 *
 *  - [WORDS]: phrase match over the accent/punctuation-folded name.
 *  - [TITLES]: exact titles, compared by Tmdb.titleKey(name), so provider decoration
 *    like "(Subtitulada)" or a year suffix can still match. Keys shorter than 3
 *    characters are ignored.
 *
 * Always on and not user-editable.
 */
object KidsBlocklist {
    /** Phrases matched as whole words against the folded name. */
    private val WORDS = listOf(
        // Western adult animation
        "south park", "rick y morty", "rick and morty", "no apto",
        "broma mortal", "killing joke", "castlevania", "invencible",
        "invincible", "hazbin", "helluva", "deadpool", "resident evil",
        "mortal kombat", "spawn", "padre de familia", "family guy",
        "big mouth", "harley quinn", "panty stocking", "hit monkey",
        "f is for family", "bojack", "beavis", "sausage party",
        "fiesta de salchichas", "paradise pd", "solar opposites",
        "final space", "tuca bertie", "midnight gospel", "love death",
        "amor muerte", "blood of zeus", "sangre de zeus",
        // Anime with an obviously adult register
        "devilman", "berserk", "goblin slayer", "tokyo ghoul", "hellsing",
        "elfen lied", "highschool of the dead", "hentai", "ecchi",
        "overlord", "warhammer", "venture bros",
    )

    /** Blocked titles matched by Tmdb.titleKey, so listing the provider spelling is enough. */
    internal val TITLES = listOf(
        "9/11 (2004)",
        "A dos metros bajo tierra (2001)",
        "Adam by Eve: Un concierto animado (2022) (2022)",
        "Agente Elvis (Subtitulada) (2023)",
        "Alien News Desk",
        "American Pop (1981) (1981)",
        "Angels of Death",
        "Bad Cat (2016)",
        "Baki Hanma (Subtitulada) (2021)",
        "Batman Azteca Choque de imperios (2025)",
        "Batman: Alma del Dragón (2021) (2021)",
        "Batman: Death in the Family  (2020)",
        "Batman: Gotham by Gaslight  (2018)",
        "Batman: Gotham by Gaslight (2018) (Lat)",
        "Batman: La Broma Mortal (2016) (2016)",
        "Batman: Luz De Gas (2018) (2018)",
        "Batman: Soul of the Dragon",
        "Batman: Soul of the Dragon  (2021)",
        "Batman: The Long Halloween, Part Two (2021)",
        "Bigbug (Dual)  (2022)",
        "Buenas noches, mundo (Español / Japonés Subtitulada) (2023)",
        "Capitán Fall (Subtitulada) (2023)",
        "Capitán Laserhawk: Un remix de Blood Dragon (Subtitulada) (2023)",
        "Castlevania (Subtitulada) (2017)",
        "Castlevania: Nocturno (Subtitulada) (2023)",
        "COBRA THE ANIMATION ザ・サイコガン (Japonés) (2008)",
        "Cobra the Animation: Time Drive (Japonés) (2009)",
        "Corpse Party: Tortured Souls",
        "Death of a Unicorn ( ENGLISH ) (2025)",
        "Despelote (2025)",
        "Despertando a la Vida (2001) (2001)",
        "Digman! (Subtitulada) (2023)",
        "Dota: Sangre de dragón (Subtitulada) (2021)",
        "Dragon Age: Absolución",
        "Dragon's Dogma",
        "El lobo de Wall Street (2013)",
        "El novato (El nuevo empleado) (2022)",
        "Escuela de Clones (Subtitulada) (2023)",
        "Farzar (Subtitulada) (2022)",
        "Fierce (2019)",
        "Generation Um... (Latino) (2012)",
        "Hazbin Hotel (Subtitulada) (2024)",
        "Injustice (2021)",
        "INVENCIBLE (Subtitulada) (2021)",
        "Jeff y unos aliens (2017)",
        "Justice League: Warworld - 2023",
        "La Liga de la Justicia Oscura (2017) (2017)",
        "La nueva noche de los muertos vivientes (2021) (2021)",
        "Landscape with Invisible Hand (Latino) - 2023",
        "Made in Abyss [3]: El Amanecer del Alma Profunda (2020) (2020)",
        "Magical Girl Friendship Squad",
        "Marvel's Hit-Monkey",
        "Mom and Dad (2018)",
        "Mortal Kombat Legends: Scorpion's Revenge (Latino) (2020)",
        "New PANTY & STOCKING with GARTERBELT (2025)",
        "Niña del demonio",
        "OVERLORD: El Reino Sagrado (2024) (2024)",
        "Proyecto G",
        "Recursos Humanos (Subtitulada) (2022)",
        "Resident Evil: Infierno (2012) (2012)",
        "Resident Evil: Venganza (2017) (2017)",
        "Rick y Morty",
        "Road Trip: Beer Pong (ENGLISH (2009)",
        "Sherwood",
        "Somos los Miller (2013)",
        "South Park (No Apto Para Menores) (2023) (2023)",
        "South Park. Más grande, más largo y sin cortes (1999) (1999)",
        "South Park: Entrando al Panderverso (2023) (2023)",
        "South Park: Las guerras de Streaming (2022) (2022)",
        "South Park: Las guerras de streaming parte 2 (2022) (2022)",
        "South Park: Pos-Covid (2021) (2021)",
        "Spawn (Español) (1997)",
        "The Comeback (2005)",
        "The Comeback (Español / Inglés) (2005)",
        "The Detour",
        "The Haunted World of El Superbeasto (2009) (2009)",
        "The Venture Bros.: La Sangre es Brillante (2023) (2023)",
        "To Your Last Death (2019) (2019)",
        "Tragones y mazmorras (2024)",
        "Trailer Park Boys: The Animated Series",
        "Ultramarines_A_Warhammer (2010) (2010)",
        "Ultrasecretos (Subtitulada) (2021)",
        "鹿の王 ユナと約束の旅 (2021) (2021)",
    )

    /**
     * Built on first use and kept for the object's lifetime; the default lazy mode synchronizes,
     * so concurrent first calls compute it once. Keys under three characters are dropped, and
     * because it is a set, titles that reduce to the same key collapse into one entry.
     */
    private val titleKeys: Set<String> by lazy {
        TITLES.mapNotNullTo(HashSet()) { Tmdb.titleKey(it).takeIf { k -> k.length >= 3 } }
    }

    /**
     * Returns true as soon as either layer matches; the phrase check runs first, so the title key
     * is only computed when no phrase matched.
     */
    fun blocks(name: String): Boolean {
        // fold lowercases, drops combining accent marks after NFD and turns every run of non
        // a-z0-9 characters into one space, so Padre de Família (2005) becomes padre de familia
        // 2005. Characters outside basic Latin letters and digits, such as Japanese script, become
        // spaces, so such a name may fold to nothing and can only match through the title layer.
        val padded = " ${fold(name)} "
        // Padding both ends lets each phrase match only on word boundaries: spawn matches Spawn
        // (1997) but not spawned. Phrases must already be lowercase ASCII with single spaces, or
        // they could never occur in the folded text.
        if (WORDS.any { padded.contains(" $it ") }) return true
        val key = Tmdb.titleKey(name)
        // Applies the same three-character floor as the set, so a very short key never matches.
        return key.length >= 3 && key in titleKeys
    }

    /** Lowercases, strips accents and collapses everything but letters and digits to single spaces. */
    private fun fold(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
}

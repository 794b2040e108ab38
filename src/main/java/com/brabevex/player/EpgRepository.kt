/*
 * Picks the program airing at now (start inclusive, end exclusive) and the first later one. Both
 * searches scan in list order, so the list must be sorted by start.
 */
package com.brabevex.player

/**
 * Programa en curso y el siguiente: el siguiente empieza al acabar el actual,
 * o después de `now` si no hay ninguno en curso.
 */
fun currentAndNext(programs: List<EpgProgram>, now: Long): Pair<EpgProgram?, EpgProgram?> {
    val current = programs.firstOrNull { it.startMs <= now && now < it.endMs }
    val next = programs.firstOrNull { if (current != null) it.startMs >= current.endMs else it.startMs > now }
    return current to next
}

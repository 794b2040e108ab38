/*
 * Holds one cast entry; id defaults to 0 when no person id is given.
 */
package com.brabevex.player

data class TmdbCast(
    val name: String,
    val character: String,
    val photo: String,
    val id: Int = 0
)

/*
 * Describes one catalog entry of any media kind, with optional artwork and metadata.
 */
package com.brabevex.player

data class MediaItemX(
    val id: String,
    val name: String,
    val image: String,
    val categoryId: String,
    val kind: MediaKind,
    val ext: String = "",
    var poster: String? = null,
    val rating: String = "",
    val plot: String = "",
    val year: String = "",
    val backdrop: String = "",
    val updated: Long = 0L
) {
    /**
     * Uses poster when image is blank, else an empty string.
     */
    val art: String get() = image.ifBlank { poster.orEmpty() }
}

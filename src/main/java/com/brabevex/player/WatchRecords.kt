/*
 * What PlaybackProgress and WatchHistory keep per item: a resumable position and a watched entry.
 */
package com.brabevex.player

/** A saved playback position; durationMs is 0 when unknown, updatedMs is the save time. */
data class SavedProgress(
    val positionMs: Long,
    val durationMs: Long,
    val updatedMs: Long,
    val kind: MediaKind,
    val id: String,
    val title: String = "",
    val artwork: String = "",
    val seriesId: String = "",
    val episodeId: String = "",
    val ext: String = "",
)

/** One watched item, newest first in WatchHistory; watchedAt is epoch milliseconds. */
data class WatchedContent(
    val kind: MediaKind,
    val id: String,
    val title: String,
    val artwork: String,
    val seriesId: String,
    val watchedAt: Long,
)

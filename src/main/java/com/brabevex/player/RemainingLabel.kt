/*
 * Formats remaining playback time: 3,725 s gives 1:02:05, 125 s gives 02:05, and overshoot gives
 * 00:00.
 */
package com.brabevex.player

internal fun remainingLabel(saved: SavedProgress): String {
    val seconds = (saved.durationMs - saved.positionMs).coerceAtLeast(0L) / 1_000
    val hours = seconds / 3_600
    val minutes = seconds % 3_600 / 60
    val remainder = seconds % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, remainder)
    else "%02d:%02d".format(minutes, remainder)
}

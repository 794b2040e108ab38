/*
 * Replaces the player's track selection parameters with a copy that sets the given override. Any
 * earlier override for the same track type is replaced.
 */
package com.brabevex.player

import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer

internal class ApplyTrackOverride(private val player: ExoPlayer, private val trackOverride: TrackSelectionOverride) : () -> Unit {
    override fun invoke() {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setOverrideForType(trackOverride)
            .build()
    }
}

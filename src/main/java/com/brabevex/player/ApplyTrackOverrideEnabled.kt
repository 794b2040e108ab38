/*
 * Sets the given override and also re-enables the text track type. This lets a subtitle choice
 * take effect even after subtitles were switched off by disabling the text type.
 */
package com.brabevex.player

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer

internal class ApplyTrackOverrideEnabled(private val player: ExoPlayer, private val trackOverride: TrackSelectionOverride) : () -> Unit {
    override fun invoke() {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(trackOverride)
            .build()
    }
}

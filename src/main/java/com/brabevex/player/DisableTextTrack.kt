/*
 * Turns subtitles off by clearing text overrides and disabling the text track type. A later
 * override alone won't show text until the type is enabled again.
 */
package com.brabevex.player

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

internal class DisableTextTrack(private val player: ExoPlayer) : () -> Unit {
    override fun invoke() {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
    }
}

/*
 * Switches the player's subtitle track to the given track's id; invoking it as a function does the
 * same as select.
 */
package com.brabevex.player

import org.videolan.libvlc.MediaPlayer

internal class SpuTrackSelect(
    private val player: MediaPlayer,
    private val track: MediaPlayer.TrackDescription,
) : () -> Unit {
    override fun invoke() {
        select()
    }

    fun select() {
        player.setSpuTrack(track.id)
    }
}

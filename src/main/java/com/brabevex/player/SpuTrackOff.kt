/*
 * Turns the player's subtitles off when invoked, so it fits wherever a no-argument callback is
 * expected.
 */
package com.brabevex.player

import org.videolan.libvlc.MediaPlayer

internal class SpuTrackOff(
    private val player: MediaPlayer,
) : () -> Unit {
    override fun invoke() {
        select()
    }

    /** Track id -1 turns subtitles off. */
    fun select() {
        player.setSpuTrack(-1)
    }
}

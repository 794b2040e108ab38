/*
 * Selects the given track as the player's audio track whenever it is invoked, so it can be passed
 * as a no-argument callback.
 */
package com.brabevex.player

import org.videolan.libvlc.MediaPlayer

internal class AudioTrackSelect(
    private val player: MediaPlayer,
    private val track: MediaPlayer.TrackDescription,
) : () -> Unit {
    override fun invoke() {
        select()
    }

    fun select() {
        player.setAudioTrack(track.id)
    }
}

/*
 * Looks up a libVLC media track by its index on the captured media.
 */
package com.brabevex.player

import org.videolan.libvlc.interfaces.IMedia

internal class TrackLookup(private val media: IMedia) : (Int) -> IMedia.Track {
    override fun invoke(index: Int): IMedia.Track = media.getTrack(index)
}

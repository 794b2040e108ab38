/*
 * Matches values that are audio tracks from the libVLC media interface.
 */
package com.brabevex.player

import org.videolan.libvlc.interfaces.IMedia

internal object AudioTrackFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is IMedia.AudioTrack
}

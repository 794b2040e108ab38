/*
 * Stand-in for LibVLC's engine object (org.videolan.libvlc.LibVLC): the real one loads VLC's native
 * player, which can't run in this JVM. This one holds nothing; Media and MediaPlayer do the work.
 */
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    public LibVLC(Context context) {
    }

    public void release() {
    }
}

/*
 * Stand-in for LibVLC's video surface container (org.videolan.libvlc.util.VLCVideoLayout): a plain
 * FrameLayout that layouts can name; MediaPlayer.attachViews takes it and nothing is drawn in it.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

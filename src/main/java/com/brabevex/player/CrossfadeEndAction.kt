/*
 * Finishes a backdrop layer swap once the fade-in completes, updating which layer the activity
 * treats as front.
 */
package com.brabevex.player

import android.view.View
import android.widget.ImageView

/**
 * End action of the 700 ms backdrop crossfade: hide the previous layer and
 * promote the newly visible layer to "front" (flipping [backdropFrontIsFirst]),
 * then start the Ken Burns pan on it.
 */
internal class CrossfadeEndAction(
    private val front: ImageView,
    private val activity: HomeActivity,
    private val back: ImageView,
) : Runnable {
    override fun run() {
        front.visibility = View.INVISIBLE
        // The flag flips only after the fade, so the next crossfade loads into the layer that has
        // just been hidden.
        activity.backdropFrontIsFirst = !activity.backdropFrontIsFirst
        // The pan starts on back, the layer that just faded in.
        activity.kenBurns(back)
    }
}

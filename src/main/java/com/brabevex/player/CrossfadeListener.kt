/*
 * Animates the backdrop swap only when Coil reports a successful load, so failed or cancelled
 * requests leave the current backdrop showing. The listener holds both layers. onSuccess fades the
 * back layer in, and CrossfadeEndAction then completes the swap.
 */
package com.brabevex.player

import android.view.View
import android.widget.ImageView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * Coil listener for the backdrop request: a successful load triggers the
 * 700 ms alpha crossfade — the new bitmap fades in on the hidden back layer,
 * then [CrossfadeEndAction] hides the old front and makes the new one front.
 * Guarded by `ownsHome()` so a dying Activity never animates.
 */
private class CrossfadeListener(
    private val activity: HomeActivity,
    private val back: ImageView,
    private val front: ImageView,
) : ImageRequest.Listener {
    /**
     * Nothing changes when the request starts, so the old front stays visible while loading.
     */
    override fun onStart(request: ImageRequest) = Unit

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // Drop the work when this Activity no longer owns Home or its views are gone.
        if (!activity.ownsHome() || activity.binding == null) return
        // Cross-fade onto the back layer, then it becomes the front.
        back.alpha = 0f
        // Alpha is zeroed before the layer becomes visible, so it never appears fully opaque
        // before fading in.
        back.visibility = View.VISIBLE
        back.animate().alpha(1f).setDuration(700)
            .withEndAction(CrossfadeEndAction(front, activity, back)).start()
    }

    /**
     * Errors and cancels do nothing, leaving the old front layer in place.
     */
    override fun onError(request: ImageRequest, result: ErrorResult) = Unit

    override fun onCancel(request: ImageRequest) = Unit
}

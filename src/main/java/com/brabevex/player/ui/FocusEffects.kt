/*
 * Gives focusable views a short scale animation. It installs a focus listener that animates toward
 * a clamped target and raises the view while it is enlarged.
 */
package com.brabevex.player.ui

import android.view.View
import android.view.animation.DecelerateInterpolator
import com.brabevex.player.PerformanceProfile

/**
 * Uniform, subtle scale-on-focus animation for all TV-navigable views.
 * Keeps motion consistent and low-end-friendly (short duration, small scale).
 */
object FocusEffects {

private const val SCALE_FOCUSED = 1.025f
private const val SCALE_NORMAL = 1.0f
private const val DURATION_MS = 150L

/**
 * Applies a subtle scale-up animation when [view] gains focus and resets it
 * when focus is lost. Idempotent: safe to call multiple times on the same view.
 *
 * @param scale optional custom focused scale (clamped to <= 1.025).
 * @param onFocus optional callback invoked after the visual state changes.
 */
fun apply(view: View, scale: Float = SCALE_FOCUSED, onFocus: ((Boolean) -> Unit)? = null) {
// Setting the listener replaces any earlier one, so repeated calls do not stack.
view.setOnFocusChangeListener { v, hasFocus ->
val target = if (hasFocus) scale.coerceAtMost(SCALE_FOCUSED) else SCALE_NORMAL
// Stops an animation already in progress, so a quick focus change animates from the current scale.
v.animate().cancel()
v.animate()
.setInterpolator(DecelerateInterpolator())
.scaleX(target)
.scaleY(target)
.setDuration(if (PerformanceProfile.isLowResource()) 80L else DURATION_MS)
.start()
// Elevation is raised only when the view actually grows, so a scale of 1.0 or less leaves it flat.
v.translationZ = if (hasFocus && target > SCALE_NORMAL) 2f else 0f
onFocus?.invoke(hasFocus)
}
}

/** Convenience for the most common case with default subtle scale. */
fun applySubtle(view: View) {
// The listener clamps 1.03, so this animates to 1.025, the same as the default.
apply(view, scale = 1.03f)
}
}

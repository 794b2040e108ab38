/*
 * Draws a placeholder, opaque unless faded: a solid rectangle in the surface colour, then, unless
 * the device is low-resource, a lighter band that sweeps from left to right. onBoundsChange builds
 * the gradient for the current width. draw positions the gradient from the uptime clock and calls
 * invalidateSelf, so each frame asks for the next.
 */
package com.brabevex.player.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.brabevex.player.PerformanceProfile
import com.brabevex.player.R

/**
 * Um brilho horizontal atravessando uma superficie: o gradiente vai da cor
 * base a uma versao clareada dela e volta, entao o shimmer brilha *sobre* o
 * card.
 *
 * Uma translacao do gradiente a cada frame; o unico animador e' o invalidate
 * do proprio Drawable chamado de dentro do draw.
 */
class ShimmerDrawable(context: Context) : Drawable() {

private companion object {
/**
 * One sweep lasts 1.4 seconds, after which the band starts again at the left.
 */
const val CYCLE_MS = 1400L

/** Clareia uma cor escura pra virar o brilho do shimmer. */
fun blend(base: Int): Int {
// Each channel is raised and capped at 255, so (20, 20, 30) becomes (48, 48, 66).
val r = (Color.red(base) + 28).coerceAtMost(255)
val g = (Color.green(base) + 28).coerceAtMost(255)
val b = (Color.blue(base) + 36).coerceAtMost(255)
return Color.rgb(r, g, b)
}
}

private val base = ContextCompat.getColor(context, R.color.surface_elevated)
private val shine = blend(base)
/**
 * Read once at construction; on low-resource devices only the base rectangle is drawn and no
 * further frames are requested.
 */
private val animate = !PerformanceProfile.isLowResource()

private val basePaint = Paint().apply { color = base }
private val shinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
private val matrix = Matrix()
private val rect = RectF()
private var gradient: LinearGradient? = null

override fun onBoundsChange(bounds: Rect) {
super.onBoundsChange(bounds)
// Kept at 1 or more so that empty bounds still give the gradient two distinct endpoints.
val w = bounds.width().toFloat().coerceAtLeast(1f)
// A faixa de brilho tem 60% da largura: uma faixa curta, nao uma rampa.
gradient = LinearGradient(
0f, 0f, w * 0.6f, 0f,
intArrayOf(base, shine, base),
floatArrayOf(0f, 0.5f, 1f),
Shader.TileMode.CLAMP
)
// The paint keeps this shader, and draw moves it through its local matrix instead of rebuilding it
// each frame.
shinePaint.shader = gradient
}

override fun draw(canvas: Canvas) {
val w = bounds.width().toFloat()
canvas.drawRect(bounds, basePaint)
// Returning here also skips invalidateSelf, so a static drawable never loops.
if (!animate) return
// Progresso 0..1 pelo relogio de boot: sem Choreographer, sem estado nosso.
val t = (SystemClock.uptimeMillis() % CYCLE_MS) / CYCLE_MS.toFloat()
// A faixa (60% de w) entra pela esquerda e ja saiu pela direita antes de voltar.
val x = bounds.left - w * 0.6f + t * (w * 1.6f)
// With left 0 and w 100, x runs from -60 at t = 0 to 100 at t = 1. The 60px band therefore starts
// fully off the left edge and ends fully past the right.
matrix.setTranslate(x, 0f)
gradient?.setLocalMatrix(matrix)
rect.set(bounds)
canvas.drawRect(rect, shinePaint)
// Asking for the next frame from inside draw is what keeps the sweep moving.
invalidateSelf()
}

override fun setAlpha(alpha: Int) {
// Both paints take the same alpha, so the band and the base fade together.
basePaint.alpha = alpha
shinePaint.alpha = alpha
}

override fun setColorFilter(colorFilter: ColorFilter?) {
basePaint.colorFilter = colorFilter
shinePaint.colorFilter = colorFilter
}

@Deprecated("Deprecated in Java")
override fun getOpacity(): Int = if (basePaint.alpha == 255) PixelFormat.OPAQUE else PixelFormat.TRANSLUCENT
}

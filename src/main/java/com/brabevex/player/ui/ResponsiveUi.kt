/*
 * Shrinks the top navigation and the live-screen panels on narrow screens, based on screenWidthDp
 * thresholds and whether the device has a touchscreen. Below 1100dp, compactTopBar trims padding,
 * text size and clock spacing. Below 900dp, compactLivePanels narrows the category column. On
 * touch devices it also moves the action bar into the middle column, hides the preview and
 * restyles category rows as they attach. Both functions change views that already exist rather
 * than inflating new ones.
 */
package com.brabevex.player.ui

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brabevex.player.R

/**
 * Responsividade sobria para telas estreitas: ajusta apenas a densidade e a
 * largura da navegacao superior e dos paineis do live.
 */
object ResponsiveUi {

/**
 * Converts dp to pixels by truncation, so 12dp at density 2.0 gives 24px.
 */
internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun isCompactTouchDevice(context: Context): Boolean {
// Requires both a touchscreen and a width under 900dp, so a touch tablet at 1000dp is not compact.
return context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) && context.resources.configuration.screenWidthDp < 900
}

fun compactTopBar(context: Context, bar: ViewGroup, tabs: List<View>) {
// Screens 1100dp or wider keep their layout unchanged.
if (context.resources.configuration.screenWidthDp >= 1100) return
val touch = isCompactTouchDevice(context)
// Only the horizontal padding changes; the bar's top and bottom padding are kept.
bar.setPadding(context.dp(if (touch) 6 else 12), bar.paddingTop, context.dp(if (touch) 6 else 12), bar.paddingBottom)
tabs.forEach {
it.minimumWidth = 0
if (it is TextView) it.run {
setPadding(context.dp(if (touch) 5 else 8), paddingTop, context.dp(if (touch) 5 else 8), paddingBottom)
textSize = if (touch) 10f else 11f
}
}
val width = context.resources.configuration.screenWidthDp
val clock = bar.findViewById<TextView?>(R.id.navClock)
// The bar's first child and the clock get the space_s end margin only when their layout params are
// LinearLayout params; any other kind is skipped.
if (clock != null && width < 900) {
val space = context.resources.getDimensionPixelSize(R.dimen.space_s)
(bar.getChildAt(0).layoutParams as? LinearLayout.LayoutParams)?.marginEnd = space
(clock.layoutParams as? LinearLayout.LayoutParams)?.marginEnd = space
clock.textSize = if (width >= 800) 12f else 10f
// Below 800dp the tabs lose their horizontal padding entirely, overriding the 5 or 8dp set above.
if (width < 800) {
tabs.filterIsInstance<TextView>().forEach { it.setPadding(0, it.paddingTop, 0, it.paddingBottom) }
}
}
}

/**
 * Em telas com menos de 900dp, estreita a coluna de categorias. Em
 * dispositivos touch, leva a barra de acoes para a coluna do meio e esconde
 * o preview.
 */
fun compactLivePanels(
context: Context,
category: View,
middle: View,
preview: View,
actionBar: View? = null
) {
// At 900dp or wider nothing changes, including the preview's visibility.
if (context.resources.configuration.screenWidthDp >= 900) return
val touch = isCompactTouchDevice(context)
val categoryWidth = if (touch) {
// For example, 800dp gives 216, which is kept; 600dp gives 162, which is raised to 190.
val byScreen = (context.resources.configuration.screenWidthDp * 0.27f).toInt()
byScreen.coerceIn(190, 230)
} else {
// Narrow screens without touch get a fixed 160dp column.
160
}
category.layoutParams.let { params ->
params.width = context.dp(categoryWidth)
category.layoutParams = params
}
if (touch) {
((middle as? LinearLayout).let { stack ->
if (actionBar != null && stack != null) {
(actionBar.parent as? ViewGroup)?.removeView(actionBar)
// After leaving its previous parent, the action bar is appended at the end of the middle column,
// below the children already there.
stack.addView(actionBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
topMargin = context.dp(8)
})
actionBar.visibility = View.VISIBLE
}
})
preview.visibility = View.GONE
// Rows are restyled as they attach, so both recycled rows and newly bound rows get the 60dp height
// and the two-line chip.
category.findViewById<RecyclerView?>(R.id.categories)?.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
override fun onChildViewAttachedToWindow(view: View) {
view.layoutParams.height = context.dp(60)
// Reassigning layoutParams requests a new layout pass, which applies the changed height.
view.layoutParams = view.layoutParams
view.findViewById<TextView?>(R.id.categoryChip)?.run {
maxLines = 2
ellipsize = TextUtils.TruncateAt.END
textSize = 13f
}
}
override fun onChildViewDetachedFromWindow(view: View) = Unit
})
} else {
preview.visibility = View.VISIBLE
}
(if (touch) listOf(category, middle) else listOf(category, middle, preview)).forEach {
// On touch devices the hidden preview is left out of the padding pass.
it.setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(12))
}
}
}

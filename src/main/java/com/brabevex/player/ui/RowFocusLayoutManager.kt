/*
 * Lays out the cards of one Home rail left to right. D-pad left and right step card by card: a
 * card not laid out yet is scrolled into view while focus stays put, and at either end of the row
 * focus stays on the card instead of leaving the rail.
 */
package com.brabevex.player.ui

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager

class RowFocusLayoutManager(context: Context) : LinearLayoutManager(context, HORIZONTAL, false) {

    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        val card = findContainingItemView(focused) ?: return super.onInterceptFocusSearch(focused, direction)
        val target = getPosition(card) + when (direction) {
            View.FOCUS_RIGHT -> 1
            View.FOCUS_LEFT -> -1
            else -> return super.onInterceptFocusSearch(focused, direction)
        }
        if (target < 0 || target >= itemCount) return focused
        return findViewByPosition(target) ?: focused.also { scrollToPosition(target) }
    }
}

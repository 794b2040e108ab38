/*
 * Lays out Home's rails top to bottom. A D-pad move up or down to a rail that is not laid out yet
 * scrolls that rail into view while focus stays put; the next key press then finds it.
 */
package com.brabevex.player.ui

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager

class RailFocusLayoutManager(context: Context) : LinearLayoutManager(context, VERTICAL, false) {

    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        // The focused view is a card inside a rail, so it is mapped to its rail first.
        val rail = findContainingItemView(focused) ?: return super.onInterceptFocusSearch(focused, direction)
        val target = getPosition(rail) + when (direction) {
            View.FOCUS_DOWN -> 1
            View.FOCUS_UP -> -1
            else -> return super.onInterceptFocusSearch(focused, direction)
        }
        // Past the first or last rail, or onto a rail already on screen, the default search decides.
        if (target < 0 || target >= itemCount || findViewByPosition(target) != null) {
            return super.onInterceptFocusSearch(focused, direction)
        }
        scrollToPosition(target)
        return focused
    }
}

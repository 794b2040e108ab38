/*
 * A vertical list for TV columns (channels, categories, guide rows): D-pad up and down move by
 * index to the next or previous row, scrolling a row that is not laid out yet into view while
 * focus stays put, and moving past either end keeps focus in the column instead of letting it
 * jump sideways. Other directions keep the default search. TvGridLayoutManager does the same for
 * grids.
 */
package com.brabevex.player.ui

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ColumnFocusLayoutManager(context: Context) : LinearLayoutManager(context) {
    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        val container = findContainingItemView(focused) ?: return super.onInterceptFocusSearch(focused, direction)
        val pos = getPosition(container)
        if (pos == RecyclerView.NO_POSITION) return super.onInterceptFocusSearch(focused, direction)
        val target = when (direction) {
            View.FOCUS_DOWN -> pos + 1
            View.FOCUS_UP -> pos - 1
            else -> return super.onInterceptFocusSearch(focused, direction)
        }
        // Above the first row the header (search, tabs) takes focus; below the last, focus stays.
        if (target < 0) return super.onInterceptFocusSearch(focused, direction)
        if (target >= itemCount) return focused
        findViewByPosition(target)?.let { return it }
        scrollToPosition(target)
        return focused
    }
}

/*
 * Keeps vertical D-pad moves in a TV grid in the same column by replacing focus search with index
 * arithmetic. A target row that is not laid out yet is scrolled into view while focus stays put.
 * The next key press then finds the created view.
 */
package com.brabevex.player

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Grilla que arregla el foco en TV: al saltar verticalmente, el foco debe aterrizar
 * en la MISMA columna. Aquí “atrapamos” el salto y movemos el foco a la misma
 * posición de columna cuando la fila destino ya está renderizada (o scrolleamos hacia
 * ella para crearla).
 */
class TvGridLayoutManager(context: Context, span: Int) : GridLayoutManager(context, span) {

    /**
     * Returning focused keeps focus where it is. Returning super hands the move back to the
     * default search.
     */
    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        // The focused view may be a child inside an item, so it is mapped to its item first.
        val container = findContainingItemView(focused) ?: return super.onInterceptFocusSearch(focused, direction)
        val pos = getPosition(container)
        if (pos == RecyclerView.NO_POSITION) return super.onInterceptFocusSearch(focused, direction)

        // With span 4, position 6 goes to 10 when moving down and to 2 when moving up. This keeps
        // the column only while each item takes one span.
        val targetPos = when (direction) {
            View.FOCUS_DOWN -> pos + spanCount
            View.FOCUS_UP -> pos - spanCount
            else -> return super.onInterceptFocusSearch(focused, direction)
        }

        // Fuera de la grilla: dejar que manejen el header o el sistema.
        if (direction == View.FOCUS_UP && targetPos < 0) {
            return super.onInterceptFocusSearch(focused, direction)
        }
        if (direction == View.FOCUS_DOWN && targetPos >= itemCount) {
            // Ya en la última fila: quedarse. Si no, ir al último item (o scrollear hacia él).
            val lastRow = (itemCount - 1) / spanCount
            if (pos >= lastRow * spanCount) return focused
            val lastView = findViewByPosition(itemCount - 1)
            return if (lastView != null) lastView else {
                scrollToPosition(itemCount - 1)
                focused
            }
        }

        // Si la fila destino ya está en pantalla, movemos el foco ahí (misma columna).
        val target = findViewByPosition(targetPos)
        if (target != null) return target

        // Si no está renderizada, scrolleamos hacia ella y tomamos foco el próximo paso.
        scrollToPosition(targetPos)
        // Focus stays put until the scroll creates the row.
        return focused
    }
}

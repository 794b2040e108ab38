/*
 * Shows a fixed list of categories as rows with a name and a count, and highlights the row whose
 * id matches the selected() callback. Selection and counts come from callbacks at bind time, so
 * the adapter keeps no state of its own and a row changes only when it is bound again. A click
 * reports the category id through onPick, long press and menu keys go to CategoryMenu, and D-pad
 * left calls onLeft.
 */
package com.brabevex.player

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.brabevex.player.ui.FocusEffects

// Lista vertical de categorías.
internal class CatChipAdapter(
    private val items: List<Category>,
    private val selected: () -> String,
    private val count: (String) -> Int,
    private val onLeft: () -> Unit,
    private val onLong: (Category) -> Unit,
    private val onPick: (String) -> Unit,
) : RecyclerView.Adapter<CatChipAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val row: View = v.findViewById(R.id.categoryRow)
        val chip: TextView = v.findViewById(R.id.categoryChip)
        val count: TextView = v.findViewById(R.id.categoryCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_category_vertical, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]; val ctx = holder.itemView.context
        holder.chip.text = c.name
        val n = count(c.id)
        // A count of zero or less leaves the count blank rather than showing 0.
        holder.count.text = if (n > 0) "$n" else ""
        val sel = c.id == selected()
        holder.row.setBackgroundResource(if (sel) R.drawable.category_selected_selector else R.drawable.category_normal_selector)
        // A selected row gets opaque white text, and every other row uses text_secondary.
        val onFill = if (sel) Color.WHITE else ContextCompat.getColor(ctx, R.color.text_secondary)
        holder.chip.setTextColor(onFill); holder.count.setTextColor(onFill)
        holder.row.setOnClickListener { onPick(c.id) }
        holder.row.setOnLongClickListener { v -> CategoryMenu.onLongClick(v, c) { onLong(c) } }
        holder.row.setOnKeyListener { v, key, ev ->
            when {
                // CategoryMenu gets each key first; only if it returns false is D-pad left
                // checked, and only on key-down, so one press calls onLeft once.
                CategoryMenu.handleKey(v, key, ev, c) { onLong(c) } -> true
                ev.action == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_LEFT -> { onLeft(); true }
                else -> false
            }
        }
        // Mantiene la etiqueta legible mientras está enfocada, aunque no esté
        // seleccionada.
        FocusEffects.apply(holder.row, scale = 1.0f) { focused ->
            val col = if (focused || sel) Color.WHITE
            else ContextCompat.getColor(ctx, R.color.text_secondary)
            // sel is fixed when the row is bound, so a selected row stays white after losing focus
            // and only unselected rows go back to the secondary color.
            holder.chip.setTextColor(col); holder.count.setTextColor(col)
        }
    }
}

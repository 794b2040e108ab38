/*
 * Shows categories as vertical rows, marking the one whose id equals selected() and showing the
 * number that count() returns for each. Clicks, long clicks and keys on a row go to the caller's
 * callbacks. CategoryMenu gets the first chance at each key, so MENU or a held OK opens the menu
 * before any D-pad handling runs. focusCategory only works while the adapter is attached, because
 * it uses the RecyclerView stored in onAttachedToRecyclerView. Selection is read only at bind
 * time, so a changed selection appears only after the rows are rebound.
 */
package com.brabevex.player

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brabevex.player.ui.FocusEffects

/** Vertical list of categories (`item_category_vertical`). */
internal class CategoryAdapter(
    private val items: List<Category>,
    private val selected: () -> String,
    private val count: (String) -> Int,
    private val onUp: () -> Unit,
    private val onRight: () -> Unit,
    private val onLong: (Category) -> Unit,
    private val onPick: (String) -> Unit,
) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    /** Updated on (dis)attach — lets focusCategory() scroll this specific list. */
    private var recycler: RecyclerView? = null

    /**
     * Looks up the row, name chip and count views once per holder, so binding does not search the
     * layout again each time.
     */
    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val row: View = view.findViewById(R.id.categoryRow)
        val chip: TextView = view.findViewById(R.id.categoryChip)
        val count: TextView = view.findViewById(R.id.categoryCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_category_vertical, parent, false))

    /**
     * Clears the reference only when it belongs to this same list, so a late detach from an older
     * list cannot drop a newer attachment.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (recycler === recyclerView) recycler = null
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recycler = recyclerView
    }

    /** Scrolls to a category anywhere in the list (the first one if not found) and focuses its row once laid out. */
    fun focusCategory(id: String) {
        // An unknown id makes indexOfFirst return -1, which is coerced to 0, so the first row is
        // targeted instead.
        val position = items.indexOfFirst { it.id == id }.coerceAtLeast(0)
        recycler?.scrollToPosition(position)
        // Focus is requested in a post because the target row's holder exists only after the
        // scroll is laid out. If that holder is still missing, nothing is focused.
        recycler?.post { recycler?.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.chip.text = item.name
        holder.count.text = count(item.id).toString()
        // Captured once per bind, so the focus callback below uses the selection as it was when
        // this row was bound.
        val isSelected = item.id == selected()
        holder.row.setBackgroundResource(
            if (isSelected) R.drawable.category_selected_selector else R.drawable.category_normal_selector
        )
        // Reset on every bind so a recycled row always starts fully opaque.
        holder.row.alpha = 1f
        if (isSelected) holder.chip.setTextColor(Color.WHITE)
        else holder.chip.setTextColor(ContextCompat.getColorStateList(holder.itemView.context, R.color.category_text))
        holder.count.setTextColor(
            if (isSelected) Color.WHITE
            else ContextCompat.getColor(holder.itemView.context, R.color.text_secondary)
        )

        holder.row.setOnClickListener { onPick(item.id) }
        holder.row.setOnLongClickListener { v -> CategoryMenu.onLongClick(v, item) { onLong(item) } }
        holder.row.setOnKeyListener { v, keyCode, event ->
            when {
                CategoryMenu.handleKey(v, keyCode, event, item) { onLong(item) } -> true
                // Right on any row hands off through onRight and consumes the key, so default
                // focus search does not also move focus.
                event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    onRight()
                    true
                }
                // Up is intercepted only on the first row. On other rows false is returned and the
                // list moves focus to the row above.
                event.action == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                    holder.bindingAdapterPosition == 0 -> {
                    onUp()
                    true
                }
                else -> false
            }
        }
        // On focus loss, an unselected row switches both texts to text_secondary rather than the
        // category_text list used at bind. A selected row matches no branch and stays white.
        FocusEffects.apply(holder.row, 1f) { focused ->
            when {
                focused -> {
                    holder.chip.setTextColor(Color.WHITE)
                    holder.count.setTextColor(Color.WHITE)
                }

                !isSelected -> {
                    holder.chip.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_secondary))
                    holder.count.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_secondary))
                }
            }
        }
    }

    override fun getItemCount(): Int = items.size
}

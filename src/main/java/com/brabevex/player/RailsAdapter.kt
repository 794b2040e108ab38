/*
 * Binds each rail to a horizontal row and moves focus up and down between rails with the D-pad.
 * The row adapter is chosen from the rail's content. Each row adapter gets an onVertical callback
 * that calls moveVertical with the rail's current index. moveVertical then either calls
 * onLeaveTop, ignores the move at the bottom, or starts a focus chain. In that chain the outer
 * list takes focus and scrolls to the target rail. It then waits one animation frame at a time for
 * the rail's holder, scrolls that rail's row to the same column, and waits the same way for the
 * poster before focusing it. All of this works only while recycler is set, which is between attach
 * and detach.
 */
package com.brabevex.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brabevex.player.ui.RowFocusLayoutManager

// Vertical D-pad moves between rails are handled here: the target rail is scrolled
// into place, then its holder is resolved before the poster at the same column is focused.
internal class RailsAdapter(
    private val rails: List<Rail>,
    private val onClick: (MediaItemX) -> Unit,
    // Opens the full library of a rail; only poster rails are given it.
    private val onSeeAll: (Rail) -> Unit,
    private val onLeaveTop: () -> Unit,
    // Lets the continue rails paint a progress bar.
    private val progressFor: (MediaItemX) -> SavedProgress?,
    // Passed through to the poster rails; does nothing by default.
    private val onFocusItem: (MediaItemX) -> Unit = {},
) : RecyclerView.Adapter<RailsAdapter.VH>() {

    // Holds the title and inner row views that item_rail inflates.
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.railTitle)
        val row: RecyclerView = v.findViewById(R.id.railRow)
    }

    // Set in onAttachedToRecyclerView and cleared on detach; requestRailFocus and the focus
    // restores do nothing while it is null.
    private var recycler: RecyclerView? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_rail, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val rail = rails[position]
        // The total is shown only for a category rail that has loaded fewer items than it holds;
        // for example, 20 loaded of 150 formats category_item_header with the title and 150.
        holder.title.text = if (rail.categoryId.isNotBlank() && rail.total > rail.items.size) {
            holder.itemView.context.getString(R.string.category_item_header, rail.title, rail.total)
        } else rail.title
        // A recycled holder keeps the layout manager it already has, so it is created once per
        // holder.
        if (holder.row.layoutManager == null) {
            holder.row.layoutManager = RowFocusLayoutManager(holder.itemView.context)
        }
        // bindingAdapterPosition gives the holder's index at key time, so a rail that has moved
        // since binding still steps from its real place; the index captured at bind time is used
        // only when the holder has no position.
        val onVertical: (Int, Int) -> Boolean = { column, direction ->
            moveVertical(holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: position, column, direction)
        }
        // Keep the row adapter for unchanged rail content and only refresh it; it is
        // replaced on first bind or when the content changed.
        val signature = Triple(rail.title, rail.categoryId to rail.total, rail.items.map { it.kind to it.id })
        // Triple, Pair and List compare by value, so the same title, category, total and kind-id
        // order count as unchanged even if other item fields differ; the old adapter then only
        // rebinds its items.
        if (holder.row.tag == signature && holder.row.adapter != null) {
            holder.row.adapter?.notifyDataSetChanged()
            return
        }
        holder.row.tag = signature
        // Only the first item's kind decides the live layout, so an empty rail falls through to
        // the other branches.
        holder.row.adapter = if (rail.items.firstOrNull()?.kind == MediaKind.LIVE)
            LivePreviewAdapter(rail.items, onClick, onVertical)
        else if (rail.categoryId == "__sagas" || rail.categoryId == "__genres")
            // Sagas and genres use a wide tile.
            WideTileAdapter(rail.items, onClick, onVertical)
        else {
            // Resume rails get a progress bar.
            val resume = rail.title == holder.itemView.context.getString(R.string.rail_continue) ||
                rail.title == holder.itemView.context.getString(R.string.home_continue_series)
            PostersAdapter(
                rail,
                onClick,
                onSeeAll,
                onVertical,
                if (resume) progressFor else null,
                onFocusItem,
            )
        }
    }

    // direction is added to the rail index, so -1 from rail 0 gives -1 and hands focus to
    // onLeaveTop. The result is always true, so the key is consumed even past the last rail.
    internal fun moveVertical(railPosition: Int, column: Int, direction: Int): Boolean {
        val target = railPosition + direction
        if (target < 0) { onLeaveTop(); return true }
        if (target >= rails.size) return true
        requestRailFocus(target, column)
        return true
    }

    // Focuses column 0 of rail 0, and does nothing when there are no rails.
    fun focusFirstRail() { if (rails.isNotEmpty()) requestRailFocus(0, 0) }

    private fun requestRailFocus(targetRail: Int, column: Int) {
        val outer = recycler ?: return
        // Blocking descendants keeps newly laid-out posters from taking focus while the list
        // scrolls.
        outer.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // The outer list holds focus itself while the target rail scrolls into place.
        // It is returned to AFTER_DESCENDANTS once the poster is found or the attempts run out.
        outer.isFocusable = true
        outer.isFocusableInTouchMode = true
        outer.requestFocus()
        // Stopping a running fling first lets the jump to the target rail stand; an offset of 0
        // puts the rail at the top.
        outer.stopScroll()
        (outer.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(targetRail, 0)
            ?: outer.scrollToPosition(targetRail)
        findRailAndFocus(outer, targetRail, column, 0)
    }

    private fun findRailAndFocus(outer: RecyclerView, targetRail: Int, column: Int, attempt: Int) {
        // Each try waits for the next animation frame so the scroll has laid out. Attempts 0
        // through 8 allow at most nine frames before it stops looking for the rail and lets the
        // posters take focus again.
        outer.postOnAnimation {
            val rail = outer.findViewHolderForAdapterPosition(targetRail) as? VH
            if (rail == null) {
                if (attempt < 8) findRailAndFocus(outer, targetRail, column, attempt + 1)
                else {
                    outer.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                    outer.isFocusableInTouchMode = false
                }
                return@postOnAnimation
            }
            // Keeps the same column when possible; for example, column 12 in a row of 5 items
            // becomes 4. An empty or missing row adapter gives index 0.
            val desired = column.coerceIn(0, ((rail.row.adapter?.itemCount ?: 1) - 1).coerceAtLeast(0))
            rail.row.stopScroll()
            (rail.row.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(desired, 0)
                ?: rail.row.scrollToPosition(desired)
            findPosterAndFocus(rail.row, desired, 0)
        }
    }

    private fun findPosterAndFocus(row: RecyclerView, column: Int, attempt: Int) {
        row.postOnAnimation {
            row.findViewHolderForAdapterPosition(column)?.itemView?.let { poster ->
                recycler?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                poster.requestFocus()
                // Keep the outer list itself out of the focus chain again.
                recycler?.isFocusable = false
                recycler?.isFocusableInTouchMode = false
            } ?: run {
                if (attempt < 8) findPosterAndFocus(row, column, attempt + 1)
                else {
                    recycler?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                    recycler?.isFocusableInTouchMode = false
                }
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) { recycler = recyclerView }
    // The identity check means that detaching from a different list leaves the stored reference
    // alone.
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) { if (recycler === recyclerView) recycler = null }
    override fun getItemCount() = rails.size
}

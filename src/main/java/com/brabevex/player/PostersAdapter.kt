/*
 * Binds one rail's poster cards into a RecyclerView, optionally followed by one trailing see-all
 * card. getItemCount and getItemViewType decide whether the last slot is that card,
 * onCreateViewHolder inflates the matching layout and attaches focus effects, and onBindViewHolder
 * fills in each card. Poster cards report focus through onFocusItem and clicks through onClick. On
 * both card types, D-pad up/down goes to onVertical, whose boolean result decides whether the key
 * is consumed. Progress overlays are drawn only when progressFor is supplied and returns a record
 * with a positive duration.
 */
package com.brabevex.player

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.brabevex.player.ui.FocusEffects
import com.brabevex.player.ui.ShimmerDrawable

/**
 * Renders a [Rail] of poster cards. Ranked rails show their position number on
 * each card. Rails fed by a category that hold fewer items than their total end
 * with a focusable "see all" card that hands the rail to onSeeAll.
 *
 * D-pad up/down key presses are forwarded to onVertical with direction -1/1;
 * its result tells whether the key was consumed.
 */
internal class PostersAdapter(
    private val rail: Rail,
    private val onClick: (MediaItemX) -> Unit,
    private val onSeeAll: (Rail) -> Unit,
    private val onVertical: (position: Int, dir: Int) -> Boolean,
    private val progressFor: ((MediaItemX) -> SavedProgress?)? = null,
    private val onFocusItem: (MediaItemX) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Rank numbers appear only when the rail's category id equals the "__top10" marker.
    private val ranked = rail.categoryId == "__top10"
    private val items: List<MediaItemX> = rail.items
    // A blank category id suppresses the see-all card even when total exceeds the loaded items;
    // with a category, 20 loaded of 50 total gives 21 slots.
    private val showSeeAll = rail.categoryId.isNotBlank() && rail.total > items.size

    override fun getItemCount(): Int = items.size + if (showSeeAll) 1 else 0

    // The see-all card, when present, always sits at index items.size, one past the last poster.
    override fun getItemViewType(position: Int): Int =
        if (showSeeAll && position == items.size) TYPE_SEE_ALL else TYPE_POSTER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_SEE_ALL) {
            val vh = SeeAllVH(inflater.inflate(R.layout.item_see_all, parent, false))
            FocusEffects.apply(vh.itemView)
            return vh
        }
        val vh = VH(inflater.inflate(R.layout.item_poster, parent, false))
        // The position is read when focus changes rather than captured here, because holders are
        // recycled; the range check skips NO_POSITION (-1) and the see-all slot.
        FocusEffects.apply(vh.itemView) { focused ->
            val pos = vh.bindingAdapterPosition
            if (focused && pos >= 0 && pos < items.size) onFocusItem(items[pos])
        }
        return vh
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SeeAllVH) {
            holder.count.text = holder.itemView.context
                .getString(R.string.see_all_count, rail.total)
            holder.itemView.setOnClickListener { onSeeAll(rail) }
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    // bindingAdapterPosition is read at key time so the callback receives the
                    // holder's current position, not the one it was bound at.
                    KeyEvent.KEYCODE_DPAD_UP -> onVertical(holder.bindingAdapterPosition, -1)
                    KeyEvent.KEYCODE_DPAD_DOWN -> onVertical(holder.bindingAdapterPosition, 1)
                    else -> false
                }
            }
            return
        }

        holder as VH
        val item = items[position]
        holder.label.text = DisplayName.clean(item.name)
        holder.label.visibility = View.GONE
        StreamingLook.bindLanguageTag(holder.dual, item)
        if (ranked) {
            // Ranks are 1-based: position 0 shows 1.
            holder.rank.text = (position + 1).toString()
            holder.rank.visibility = View.VISIBLE
        } else {
            holder.rank.visibility = View.GONE
        }
        val rating = item.rating.trim()
        holder.rating.visibility = View.GONE
        holder.img.load(item.art) {
            placeholder(ShimmerDrawable(holder.itemView.context))
            error(R.drawable.poster_placeholder)
            // Low-resource devices decode posters at a smaller size.
            val lowRam = PerformanceProfile.isLowResource()
            size(if (lowRam) 220 else 360, if (lowRam) 330 else 540)
        }
        // Continue-watching progress overlay + "new episode" badge.
        val saved = progressFor?.invoke(item)?.takeIf { it.durationMs > 0 }
        if (saved != null) {
            // For example, 30000 ms of 120000 ms gives 25; the floor of 1 keeps a barely started
            // item visibly marked, and the ceiling caps overshoot at 100.
            val pct = ((saved.positionMs.toDouble() / saved.durationMs * 100.0).toInt())
                .coerceIn(1, 100)
            holder.progress.progress = pct
            holder.remaining.text = holder.itemView.context.getString(
                R.string.continue_remaining, remainingLabel(saved)
            )
            holder.progressBox.visibility = View.VISIBLE
            holder.fade.visibility = View.VISIBLE
        } else {
            holder.progressBox.visibility = View.GONE
            holder.fade.visibility = View.GONE
        }
        // The new-episode badge shows only when no progress overlay does, so the two never appear
        // together.
        holder.fresh.visibility = if (saved == null && item.hasNewEpisode()) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> onVertical(holder.bindingAdapterPosition, -1)
                KeyEvent.KEYCODE_DPAD_DOWN -> onVertical(holder.bindingAdapterPosition, 1)
                else -> false
            }
        }
    }

    // Looks up the poster layout's views once per holder so that repeated binds reuse them.
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.posterImage)
        val label: TextView = v.findViewById(R.id.posterLabel)
        val rating: TextView = v.findViewById(R.id.posterRating)
        val dual: TextView = v.findViewById(R.id.posterDual)
        val progressBox: View = v.findViewById(R.id.posterProgressBox)
        val progress: ProgressBar = v.findViewById(R.id.posterProgress)
        val remaining: TextView = v.findViewById(R.id.posterRemaining)
        val fade: View = v.findViewById(R.id.posterFade)
        val rank: TextView = v.findViewById(R.id.posterRank)
        val fresh: TextView = v.findViewById(R.id.posterNew)
    }

    class SeeAllVH(v: View) : RecyclerView.ViewHolder(v) {
        val count: TextView = v.findViewById(R.id.seeAllCount)
    }

    // View-type ids returned by getItemViewType and tested in onCreateViewHolder.
    private companion object {
        const val TYPE_POSTER = 0
        const val TYPE_SEE_ALL = 1
    }
}

/*
 * Cards of the dashboard's "live now" rail: the channel logo and name on a wide tile. A click hands
 * the channel to onClick, and D-pad up and down go to onVertical as in the other rail adapters.
 */
package com.brabevex.player

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.brabevex.player.ui.FocusEffects
import com.brabevex.player.ui.ShimmerDrawable

class LivePreviewAdapter(
    private val items: List<MediaItemX>,
    private val onClick: (MediaItemX) -> Unit,
    private val onVertical: (pos: Int, dir: Int) -> Boolean,
) : RecyclerView.Adapter<WideTileAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WideTileAdapter.VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_wide_tile, parent, false)
        FocusEffects.apply(v, 1.05f)
        return WideTileAdapter.VH(v)
    }

    override fun onBindViewHolder(holder: WideTileAdapter.VH, position: Int) {
        val channel = items[position]
        holder.name.text = channel.name
        holder.sub.visibility = View.GONE
        // A live item's image is the channel logo.
        holder.img.load(channel.image) {
            placeholder(ShimmerDrawable(holder.itemView.context))
            error(R.drawable.poster_placeholder)
        }
        holder.itemView.setOnClickListener { onClick(channel) }
        holder.itemView.setOnKeyListener { _, keyCode, e ->
            if (e.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> onVertical(holder.bindingAdapterPosition, -1)
                KeyEvent.KEYCODE_DPAD_DOWN -> onVertical(holder.bindingAdapterPosition, 1)
                else -> false
            }
        }
    }

    override fun getItemCount() = items.size
}

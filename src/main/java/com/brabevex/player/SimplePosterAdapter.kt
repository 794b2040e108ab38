/*
 * Binds a fixed list of media items to poster cards in a horizontal row, with a cleaned name, a
 * language tag and a new-episode badge. Each card loads its artwork with a shimmer placeholder and
 * a fallback image. A click passes the bound item to the supplied callback. The down arrow is
 * swallowed so focus stays in the row.
 */
package com.brabevex.player

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.brabevex.player.ui.FocusEffects
import com.brabevex.player.ui.ShimmerDrawable

class SimplePosterAdapter(
    private val items: List<MediaItemX>,
    private val onClick: (MediaItemX) -> Unit
) : RecyclerView.Adapter<SimplePosterAdapter.VH>() {

    /**
     * Caches the card's child views once, so binding does not repeat the findViewById lookups.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.posterImage)
        val label: TextView = v.findViewById(R.id.posterLabel)
        val rating: TextView = v.findViewById(R.id.posterRating)
        val dual: TextView = v.findViewById(R.id.posterDual)
        val fresh: TextView = v.findViewById(R.id.posterNew)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false)
        // Focus effects are attached once per created holder rather than on every bind.
        return VH(view).also { FocusEffects.apply(it.itemView) }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.label.text = DisplayName.clean(item.name)

        // Estas filas no muestran valoración.
        holder.rating.visibility = View.GONE
        StreamingLook.bindLanguageTag(holder.dual, item)
        // Visibility is set both ways because recycled holders may still show the badge from an
        // earlier item.
        holder.fresh.visibility = if (item.hasNewEpisode()) View.VISIBLE else View.GONE

        holder.img.load(item.art) {
            placeholder(ShimmerDrawable(holder.itemView.context))
            error(R.drawable.poster_placeholder)
            // Decode size drops from 360×540 to 220×330 on low-resource devices, and both keep a
            // 2:3 poster ratio.
            size(if (PerformanceProfile.isLowResource()) 220 else 360, if (PerformanceProfile.isLowResource()) 330 else 540)
        }

        holder.itemView.setOnClickListener { onClick(item) }
        // Se consume ↓ para que el foco no baje desde la fila.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                event.action == KeyEvent.ACTION_DOWN
        }
    }

    override fun getItemCount(): Int = items.size
}

/*
 * Binds a list of media items to poster tiles and mirrors the focused tile's title into a TextView
 * outside the grid. Each holder gets a focus listener once, at creation. Each bind fills the
 * label, metadata, language tag, artwork and badges and rewires click and long press for the
 * current item. A long press flips the favorite state, shows a toast, rebinds that one tile so its
 * badge updates, and then calls onFavoriteChanged.
 */
package com.brabevex.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.brabevex.player.ui.FocusEffects
import com.brabevex.player.ui.ShimmerDrawable

/**
 * A grid of poster tiles. The focused tile's title is shown in [focusTitle];
 * a long press toggles the item as a favorite.
 */
internal class PosterGridAdapter(
    private val items: List<MediaItemX>,
    private val focusTitle: TextView,
    private val onClick: (MediaItemX) -> Unit,
    private val onFavoriteChanged: () -> Unit,
) : RecyclerView.Adapter<PosterGridAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.posterImage)
        val label: TextView = v.findViewById(R.id.posterLabel)
        val meta: TextView = v.findViewById(R.id.c431_meta)
        val dual: TextView = v.findViewById(R.id.posterDual)
        val favorite: TextView = v.findViewById(R.id.posterFavorite)
        val fresh: TextView = v.findViewById(R.id.posterNew)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.c431_poster, parent, false)
        val vh = VH(v)
        // The listener reads vh.label.text when focus changes, so it shows whichever item the
        // recycled holder currently holds; losing focus clears the title.
        FocusEffects.apply(vh.itemView) { hasFocus -> showTitle(if (hasFocus) vh.label.text else "") }
        return vh
    }

    private fun showTitle(title: CharSequence) {
        // Clearing isSelected before the text change and setting it again only for a non-empty
        // title restarts selection-driven behavior on the new text and leaves an empty title
        // unselected.
        focusTitle.isSelected = false
        focusTitle.text = title
        focusTitle.isSelected = title.isNotEmpty()
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]

        // Live channel names are shown as they are; other items go through DisplayName.clean.
        holder.label.text = if (item.kind == MediaKind.LIVE) item.name else DisplayName.clean(item.name)
        StreamingLook.bindLanguageTag(holder.dual, item)
        holder.meta.text = if (item.kind == MediaKind.LIVE) "" else CatalogLabels431.text(item.name, item.year, item.rating)
        // Rebinding a focused holder fires no focus change, so the shared title is refreshed here.
        if (holder.itemView.hasFocus()) showTitle(holder.label.text)

        // Blank art becomes null, so Coil shows the transparent fallback instead of attempting a
        // load.
        holder.img.load(item.art.ifBlank { null }) {
            placeholder(ShimmerDrawable(holder.itemView.context))
            error(android.R.color.transparent)
            fallback(android.R.color.transparent)
            // Low-resource devices decode at 220×330 instead of 360×540; both keep a 2:3 poster
            // shape.
            size(if (PerformanceProfile.isLowResource()) 220 else 360, if (PerformanceProfile.isLowResource()) 330 else 540)
        }

        holder.favorite.isVisible = Favorites.has(holder.itemView.context, item)
        holder.fresh.isVisible = item.hasNewEpisode()

        // Listeners capture this bind's item, and each rebind replaces them.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnLongClickListener {
            val added = Favorites.toggle(holder.itemView.context, item)
            Toast.makeText(
                holder.itemView.context,
                if (added) R.string.favorite_added else R.string.favorite_removed,
                Toast.LENGTH_SHORT,
            ).show()
            // The position is NO_POSITION when the tile is no longer bound to an item; the refresh
            // is then skipped.
            holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let(::notifyItemChanged)
            onFavoriteChanged()
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }

    override fun getItemCount(): Int = items.size
}

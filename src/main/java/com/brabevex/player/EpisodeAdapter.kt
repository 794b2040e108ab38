/*
 * Binds a fixed episode list to focusable rows showing a title, a number, an optional plot, a
 * Coil-loaded thumbnail and a watched-progress bar. Titles prefer entries in the titles map, and
 * artwork falls back to fallbackArt; both are read at bind time, so set them before rows bind.
 * Focus toggles the play label, a click passes the item to onClick, and saved progress is re-read
 * whenever a row attaches to the window.
 */
package com.brabevex.player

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

class EpisodeAdapter(private val items: List<MediaItemX>, private val onClick: (MediaItemX) -> Unit) :
    RecyclerView.Adapter<EpisodeAdapter.VH>() {
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView = v.findViewById(R.id.episodeImage)
        val name: TextView = v.findViewById(R.id.episodeName)
        val number: TextView = v.findViewById(R.id.episodeNumber)
        val description: TextView = v.findViewById(R.id.episodeDescription)
        val progress: ProgressBar = v.findViewById(R.id.episodeProgress)
        val play: TextView = v.findViewById(R.id.c431_play)
    }

    /**
     * Series-level art, used when an episode has none and as a one-time retry target when the
     * episode's own art fails.
     */
    var fallbackArt: String = ""
    /**
     * Title overrides keyed by item id; blank values are ignored.
     */
    val titles = hashMapOf<String, String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
        val holder = VH(v)
        FocusEffects.apply(holder.itemView, 1.03f) { hasFocus -> holder.play.visibility = if (hasFocus) View.VISIBLE else View.GONE }
        return holder
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // Recycled holders keep their old visibility and the focus callback only fires on change,
        // so the label is reset from current focus here.
        holder.play.visibility = if (holder.itemView.hasFocus()) View.VISIBLE else View.GONE
        // Title order is a non-blank override, then DisplayName.episode, then a label built from
        // EPISODE_NUM's captured digits, or an empty number if nothing matches.
        holder.name.text = titles[item.id]?.takeIf { it.isNotBlank() } ?: DisplayName.episode(item.name).ifBlank {
            holder.itemView.context.getString(R.string.episode_number_label, EPISODE_NUM.find(item.name)?.groupValues?.get(1).orEmpty())
        }
        // Without a "·" the whole name is kept.
        holder.number.text = item.name.substringBefore("·").trim()
        holder.description.text = item.plot
        holder.description.visibility = if (item.plot.isNotBlank()) View.VISIBLE else View.GONE
        val imageUrl = item.art.ifBlank { fallbackArt }
        val width = if (PerformanceProfile.isLowResource()) 420 else 560
        val height = if (PerformanceProfile.isLowResource()) 236 else 315
        // A blank URL becomes null so Coil shows the fallback drawable.
        holder.image.load(imageUrl.ifBlank { null }) {
            size(width, height)
            placeholder(ShimmerDrawable(holder.itemView.context))
            error(android.R.color.transparent)
            fallback(android.R.color.transparent)
            listener(onError = { _, _ ->
                // Retry once with the fallback art if the episode's own art failed
                if (fallbackArt.isNotBlank() && imageUrl != fallbackArt) {
                    holder.image.load(fallbackArt) {
                        size(width, height)
                        error(android.R.color.transparent)
                    }
                }
            })
        }
        holder.itemView.setOnClickListener { onClick(item) }
    }

    /**
     * Progress is read on attach, so it refreshes whenever a row scrolls back in;
     * bindingAdapterPosition is -1 when unbound, hence the bounds check.
     */
    override fun onViewAttachedToWindow(holder: VH) {
        super.onViewAttachedToWindow(holder)
        val position = holder.bindingAdapterPosition
        if (position < 0 || position >= items.size) return
        val item = items[position]
        val saved = PlaybackProgress.get(holder.itemView.context, MediaKind.SERIES, item.id)
        holder.progress.visibility = if (saved != null && saved.durationMs > 0) View.VISIBLE else View.GONE
        holder.progress.progress =
            if (saved != null && saved.durationMs > 0) {
                ((saved.positionMs * 100) / saved.durationMs).coerceIn(0, 100).toInt()
            } else {
                0
            }
    }

    override fun getItemCount() = items.size
}

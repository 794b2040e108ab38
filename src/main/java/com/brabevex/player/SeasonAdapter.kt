/*
 * Shows a series' seasons as a horizontal strip of tabs and marks the one that selected() names at
 * bind time. A tab click passes its season to onPick. EpisodesActivity replaces items once the
 * episodes arrive and repaints the strip itself.
 */
package com.brabevex.player

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brabevex.player.ui.FocusEffects

class SeasonAdapter(
    var items: List<String>,
    private val selected: () -> String,
    private val onPick: (String) -> Unit,
) : RecyclerView.Adapter<SeasonAdapter.VH>() {
    class VH(val tab: TextView) : RecyclerView.ViewHolder(tab)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val tab = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { marginEnd = 16 }
            setPadding(32, 12, 32, 12)
            textSize = 18f
            isFocusable = true
            isClickable = true
        }
        FocusEffects.applySubtle(tab)
        return VH(tab)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val season = items[position]
        val isSelected = season == selected()
        holder.tab.text = holder.tab.context.getString(R.string.season_tab, season)
        holder.tab.setBackgroundResource(if (isSelected) R.drawable.category_selected_selector else R.drawable.category_normal_selector)
        holder.tab.setTextColor(if (isSelected) Color.WHITE else ContextCompat.getColor(holder.tab.context, R.color.text_secondary))
        holder.tab.setOnClickListener { onPick(season) }
    }

    override fun getItemCount(): Int = items.size
}

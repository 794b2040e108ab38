/*
 * Binds a fixed list of MediaItemX to wide, focusable 16:9 tiles for a D-pad row. Each bind sets
 * the text, loads an image through Coil at a size chosen by PerformanceProfile, and wires clicks
 * and up/down keys back to the caller's callbacks. Other keys are never consumed.
 */
package com.brabevex.player

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.brabevex.player.ui.FocusEffects
import com.brabevex.player.ui.ShimmerDrawable

/**
 * Tarjeta ancha 16:9 con nombre y subtítulo; también sirve para tarjetas de género
 * (categoryId "__genres").
 * [onVertical]: D-pad Arriba/Abajo; devuelve true si lo manejó (salir de la fila).
 */
open class WideTileAdapter(
    private val items: List<MediaItemX>,
    private val onClick: (MediaItemX) -> Unit,
    private val onVertical: (pos: Int, dir: Int) -> Boolean = { _, _ -> false },
) : RecyclerView.Adapter<WideTileAdapter.VH>() {

    // Holds the three child views, looked up once per inflated tile.
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.tileImage)
        val name: TextView = v.findViewById(R.id.tileName)
        val sub: TextView = v.findViewById(R.id.tileSub)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_wide_tile, parent, false)
        // Runs once per created view rather than per bind, so recycled tiles keep the effect.
        FocusEffects.apply(v, 1.05f)   // escala leve al enfocar
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.sub.text = item.plot
        // GONE removes the subtitle's space instead of leaving an empty line.
        holder.sub.visibility = if (item.plot.isBlank()) View.GONE else View.VISIBLE
        // Tarjeta de GÉNERO: nombre más grande + foto temática del género.
        val isGenre = item.categoryId == "__genres"
        // Set on every bind, because a recycled holder may still have the other size.
        holder.name.textSize = if (isGenre) 22f else 17f
        // Low-end: pide la imagen más pequeña.
        val low = PerformanceProfile.isLowResource()
        // Genre tiles drop the "gen:" prefix from the id to pick a themed image. Other items use
        // backdrop, or image when backdrop is blank. Size is 320x180 on low-resource devices and
        // 480x270 otherwise, both 16:9.
        val request = ImageRequest.Builder(holder.img.context)
            .data(if (isGenre) GenreLook.image(item.id.removePrefix("gen:")) else item.backdrop.ifBlank { item.image })
            .target(holder.img)
            .placeholder(ShimmerDrawable(holder.itemView.context))
            .error(R.drawable.poster_placeholder)
            .size(if (low) 320 else 480, if (low) 180 else 270)
            .build()
        // enqueue returns at once, and the result or the error drawable arrives in the ImageView
        // later.
        Coil.imageLoader(holder.img.context).enqueue(request)
        holder.itemView.setOnClickListener { onClick(item) }
        // D-pad Arriba/Abajo se delega en [onVertical].
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                // The position is read when the key is pressed, not captured at bind time. dir is
                // -1 for up and 1 for down, and the callback's return value decides whether the
                // key is consumed.
                KeyEvent.KEYCODE_DPAD_UP -> onVertical(holder.bindingAdapterPosition, -1)
                KeyEvent.KEYCODE_DPAD_DOWN -> onVertical(holder.bindingAdapterPosition, 1)
                else -> false
            }
        }
    }

    override fun getItemCount() = items.size
}

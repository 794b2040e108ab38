/*
 * Binds a fixed list of channels into recycled item_channel rows, each showing a 1-based
 * zero-padded number, the name and a logo loaded by Coil. Focus, click and D-pad events on each
 * row are forwarded to the caller's callbacks. The highlighted row is decided by asking selectedId
 * at bind time.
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
import coil.ImageLoader
import coil.request.ImageRequest

import com.brabevex.player.ui.FocusEffects

/** Adaptador de la lista de canales. */
class ChannelAdapter(
    private val items: List<Channel>,
    private val onClick: (Channel) -> Unit,
    private val onFocus: (Channel) -> Unit,
    private val selectedId: () -> String?,
    private val onLeft: () -> Unit,
    private val onUp: () -> Unit,
    private val onRight: () -> Unit
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.channelName)
        val number: TextView = view.findViewById(R.id.channelNumber)
        val logo: ImageView = view.findViewById(R.id.channelLogo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // selectedId is called on every bind, so the highlight only changes when a row is rebound.
        holder.itemView.isSelected = item.id == selectedId()   // resalta el canal seleccionado
        holder.name.text = item.name
        // The number comes from the list position: position 6 shows "007". padStart never
        // truncates, so position 999 shows "1000".
        holder.number.text = (position + 1).toString().padStart(3, '0')
        val logo = holder.logo
        val loader: ImageLoader = Coil.imageLoader(logo.context)
        val request = ImageRequest.Builder(logo.context)
            .data(item.logo)
            .target(logo)
            .size(160, 100)
            .build()
        loader.enqueue(request)
        // Listeners are reassigned on every bind, so a recycled view always reports the item it
        // now shows.
        FocusEffects.apply(holder.itemView, 1.02f) { hasFocus -> if (hasFocus) onFocus(item) }
        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { onLeft(); true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { onRight(); true }
                // bindingAdapterPosition is read when the key is pressed. Up is consumed only on
                // the first row; other rows return false, so normal focus movement applies. Left
                // and Right are always consumed.
                KeyEvent.KEYCODE_DPAD_UP ->
                    if (holder.bindingAdapterPosition == 0) { onUp(); true } else false
                else -> false
            }
        }
    }

    override fun getItemCount(): Int = items.size
}

/*
 * Lists the stored IPTV service profiles, one row each with its name, account and server, and marks
 * the row whose id activeId() gives at bind time. A row click passes the profile to onSelect and a
 * click on its manage label to onManage. The list is shared with ServicesActivity, which refills it
 * in place and notifies.
 */
package com.brabevex.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brabevex.player.databinding.ItemServiceProfileBinding
import com.brabevex.player.ui.FocusEffects

class ServiceProfileAdapter(
    private val list: List<IptvServiceProfile>,
    private val activeId: () -> String,
    private val onSelect: (IptvServiceProfile) -> Unit,
    private val onManage: (IptvServiceProfile) -> Unit,
) : RecyclerView.Adapter<ServiceProfileAdapter.VH>() {
    class VH(val binding: ItemServiceProfileBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemServiceProfileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        FocusEffects.applySubtle(binding.serviceRow)
        FocusEffects.applySubtle(binding.manageService)
        binding.serviceStatus.setText(R.string.service_active)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val profile = list[position]
        val binding = holder.binding
        binding.serviceName.text = profile.displayName
        binding.serviceMeta.text = "${profile.username} · ${profile.serverUrl}"
        binding.serviceStatus.visibility = if (profile.id == activeId()) View.VISIBLE else View.GONE
        binding.serviceRow.setOnClickListener { onSelect(profile) }
        binding.manageService.setOnClickListener { onManage(profile) }
    }

    override fun getItemCount(): Int = list.size
}

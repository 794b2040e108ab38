/*
 * Drives the avatar chooser inside an already inflated dialog binding, and keeps the chosen index
 * in selected, which outside code can read but not write. showTab rebuilds the category chips for
 * one tab and then calls showGroup, which rebuilds the face grid and the cells map. paint redraws
 * one cell, and preview updates the large image and the caption. Because showGroup clears cells,
 * landing and paint only ever see faces of the group on screen. The key listeners on tabs, chips,
 * cells and actions move focus between sections by returning whatever requestFocus returns, so a
 * move that finds no target is not consumed.
 */
package com.brabevex.player

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brabevex.player.databinding.DialogAvatarBinding
import com.brabevex.player.ui.FocusEffects

/**
 * The avatar picker: two tabs on top, a row of categories beneath them, and
 * the chosen category's faces in a fixed two-row grid, with a large live
 * preview and a caption for the face in view.
 *
 * Focus bridges the sections: DOWN from a tab enters its categories, DOWN
 * from a category lands on its faces, DOWN from the bottom row falls to the
 * actions, and UP climbs back. A sideways move at the end of the category row
 * is consumed instead of leaving it.
 */
class AvatarPicker(
    private val binding: DialogAvatarBinding,
    /** Profile's current avatar while editing; null when creating. */
    private val current: Int?,
    initial: Int,
) {
    private val ctx = binding.root.context
    private val inflater = LayoutInflater.from(ctx)

    /**
     * Starts at initial and is written only by a cell's click listener.
     */
    var selected = initial
        private set

    /**
     * tabs and sections are parallel: tab i shows the groups in sections[i], so showTab uses one
     * index for both.
     */
    private val tabs = listOf(binding.animated, binding.live)
    private val sections = listOf(AvatarGroups.animated, AvatarGroups.live)

    /** avatar index -> its drawn cell, for the checkmark + focus targets. */
    private val cells = mutableMapOf<Int, ImageView>()

    /** Which face the preview shows — so it is repainted once, not per cell. */
    private var previewed = -1

    init {
        tabs.forEachIndexed { i, tab ->
            tab.setOnClickListener { showTab(i) }
            // DOWN from a tab = into its categories.
            tab.setOnKeyListener { _, key, ev ->
                ev.action == KeyEvent.ACTION_DOWN &&
                    key == KeyEvent.KEYCODE_DPAD_DOWN && activeCategory().requestFocus()
            }
        }

        // Focusing Save previews the kept face; the listener already set on it
        // still runs first.
        val magnify = binding.save.onFocusChangeListener
        binding.save.setOnFocusChangeListener { v, hasFocus ->
            magnify?.onFocusChange(v, hasFocus)
            if (hasFocus) preview(selected)
        }

        // UP from any action returns to the selected face.
        listOf(binding.save, binding.cancel, binding.deleteProfile, binding.profileName)
            .forEach { action ->
                action.setOnKeyListener { _, key, ev ->
                    ev.action == KeyEvent.ACTION_DOWN &&
                        key == KeyEvent.KEYCODE_DPAD_UP && landing().requestFocus()
                }
            }

        // Open on the tab that holds the initial avatar, then focus it once
        // the layout has been posted.
        val startTab = sections.indexOfFirst { g -> g.any { initial in it.indices } }
        // Precondition: initial must lie in some group. Otherwise indexOfFirst gives -1 and
        // showTab indexes sections with it.
        showTab(startTab)
        binding.root.post { landing().requestFocus() }
    }

    /** First face to receive focus: the selected avatar if it is on screen. */
    private fun landing(): ImageView = cells[selected] ?: cells.values.first()

    /**
     * Finds the chip that mark flagged as selected. showGroup marks exactly one chip on each call,
     * so first finds a match once a tab is shown.
     */
    private fun activeCategory(): View =
        (0 until binding.categories.childCount).map { binding.categories.getChildAt(it) }
            .first { it.isSelected }

    private fun showTab(tab: Int) {
        tabs.forEachIndexed { i, v -> mark(v, i == tab) }
        val groups = sections[tab]
        // If the selection belongs to the other tab, indexOfFirst gives -1 and coerceAtLeast turns
        // it into the first category. For example, selected 50 opening the animated tab shows the
        // av_friends group.
        val active = groups.indexOfFirst { selected in it.indices }.coerceAtLeast(0)

        // Chips are rebuilt on every tab switch, so each listener below captures this tab's index
        // and its own group.
        binding.categories.removeAllViews()
        groups.forEachIndexed { g, group ->
            val chip = inflater.inflate(R.layout.avatar_category, binding.categories, false) as TextView
            chip.setText(group.title)
            chip.setOnClickListener { showGroup(g, group) }
            // Horizontal list: RIGHT/LEFT walks it, and never strands focus.
            chip.setOnKeyListener { _, key, ev ->
                if (ev.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (key) {
                    // getChildAt returns null past either end of the row, and ?: true consumes the
                    // key. For example, RIGHT on the last of seven chips (g = 6) asks for child 7,
                    // gets null and returns true.
                    KeyEvent.KEYCODE_DPAD_RIGHT ->
                        binding.categories.getChildAt(g + 1)?.requestFocus() ?: true
                    KeyEvent.KEYCODE_DPAD_LEFT ->
                        binding.categories.getChildAt(g - 1)?.requestFocus() ?: true
                    // DOWN shows the focused category if needed and lands on a face.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Walking the row only moves focus and does not select a chip. DOWN
                        // therefore first rebuilds the grid for the focused chip, and landing then
                        // falls back to its first face unless the selection is in it.
                        if (!chip.isSelected) showGroup(g, group)
                        landing().requestFocus()
                    }
                    // UP leaves the categories for the tab that holds them.
                    KeyEvent.KEYCODE_DPAD_UP -> tabs[tab].requestFocus()
                    else -> false
                }
            }
            binding.categories.addView(chip)
        }

        // Show the category holding the selection, or the first one.
        showGroup(active, groups[active])
        // Scroll the rail so the active category is in view.
        binding.rail.post { binding.rail.scrollTo(activeCategory().left, 0) }
    }

    /**
     * isSelected also serves as the flag that activeCategory searches for, as well as choosing the
     * text color.
     */
    private fun mark(v: TextView, active: Boolean) {
        v.isSelected = active
        v.setTextColor(ContextCompat.getColor(ctx,
            if (active) R.color.accent_purple_light else R.color.text_primary))
    }

    private fun showGroup(index: Int, group: AvatarGroups.Group) {
        for (i in 0 until binding.categories.childCount) {
            mark(binding.categories.getChildAt(i) as TextView, i == index)
        }

        binding.grid.removeAllViews()
        // Clearing cells keeps only the faces on screen. paint for a face in another group then
        // finds no cell and returns early.
        cells.clear()

        // Two rows of equal weight: the group is split in half.
        val per = (group.indices.count() + 1) / 2
        // per rounds up, so an odd-sized group puts the extra face on the first row. For example,
        // 70..72 has 3 faces, per = 2, and the rows are [70, 71] and [72]. Each row gets height 0
        // with weight 1, so the rows share the grid equally.
        group.indices.toList().chunked(per).forEachIndexed { row, indices ->
            val line = LinearLayout(ctx).also {
                binding.grid.addView(it, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }

            indices.forEach { i ->
                val cell = inflater.inflate(R.layout.avatar_cell, line, false) as ImageView
                // The map entry must exist before paint, which looks the cell up in cells.
                cells[i] = cell
                line.addView(cell)
                paint(i)

                // Shared focus effect; focusing a face previews it.
                FocusEffects.apply(cell) { if (it) preview(i) }
                // A pointer entering a face previews it too.
                cell.setOnHoverListener { _, ev ->
                    if (ev.action == MotionEvent.ACTION_HOVER_ENTER) preview(i)
                    // Returning false leaves the hover event to the view's normal handling.
                    false
                }
                cell.setOnClickListener {
                    val previous = selected
                    selected = i
                    // Both faces are repainted because the drawing depends on i == selected: the
                    // old one loses the selected look and the new one gains it. A previous face in
                    // another group has no cell and is skipped.
                    paint(previous)
                    paint(i)
                    preview(i)
                }
                cell.setOnKeyListener { _, key, ev ->
                    if (ev.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when (key) {
                        // Only row 0 leaves for the categories and only row 1 leaves for Save.
                        // Otherwise false lets the default focus search move within the grid.
                        KeyEvent.KEYCODE_DPAD_UP ->
                            if (row == 0) activeCategory().requestFocus() else false
                        KeyEvent.KEYCODE_DPAD_DOWN ->
                            if (row == 1) binding.save.requestFocus() else false
                        else -> false
                    }
                }
            }
        }

        // Preview the selection if it is in this group, else the group's first face.
        preview(if (selected !in group.indices) group.indices.first else selected)
    }

    /** Avatar n names itself by position. */
    private fun label(i: Int): String {
        // The plain numbered name counts from one, so index 0 reads as avatar 1. The selected face
        // gets av_choice wrapped around av_current, or around av_selected if it is not the
        // profile's current avatar. A face that is current but not selected gets av_current alone.
        var text = ctx.getString(R.string.family_avatar, i + 1)
        text = when {
            i == selected ->
                ctx.getString(R.string.av_choice,
                    ctx.getString(
                        if (current != null && i == current) R.string.av_current
                        else R.string.av_selected))
            current != null && i == current ->
                ctx.getString(R.string.av_current)
            else -> text
        }
        return text
    }

    private fun paint(i: Int) {
        val cell = cells[i] ?: return
        // The size passed is capped at 128 pixels whatever the dimension resolves to. The
        // selection flag is passed along too.
        val dp = ctx.resources.getDimensionPixelSize(R.dimen.av_thumb)
        cell.setImageDrawable(
            ProfileLook.imageDrawable(ctx, ProfileLook.AVATARS[i].image,
                dp.coerceAtMost(128), i == selected, ctx.resources.displayMetrics.density))

        // The selected and the current face also announce their label.
        val name = ctx.getString(R.string.family_avatar, i + 1)
        // For example, with index 5 selected, the description is avatar 6's name, then " · ", then
        // its label.
        cell.contentDescription =
            if (i == selected || (current != null && i == current)) "$name · ${label(i)}" else name
    }

    private fun preview(i: Int) {
        // Only the image is cached. The caption is reset on every call because label depends on
        // selected, and a click changes selected while the previewed face stays the same.
        if (previewed != i) {
            previewed = i
            val dp = ctx.resources.getDimensionPixelSize(R.dimen.av_preview)
            binding.preview.setImageDrawable(
                ProfileLook.imageDrawable(ctx, ProfileLook.AVATARS[i].image, dp))
        }
        binding.caption.text = label(i)
    }
}

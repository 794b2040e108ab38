/*
 * Builds a D-pad friendly side panel inside an AlertDialog. Callers add rows, optionally call
 * details, then call show. actions is the ordered focus list shared by Close, clickable rows and
 * the details button, and navigate moves focus along it by index. Rows with an action run it and
 * then dismiss the dialog. details hides the earlier rows behind a toggle and refreshes its text
 * every second while the dialog is showing.
 */
package com.brabevex.player

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.brabevex.player.databinding.P431PanelBinding
import com.brabevex.player.databinding.P431RowBinding
import android.view.View

/** Right-side dialog panel with rows of controls. */
class P431Panel(private val host: AppCompatActivity, title: Int) {
    private val ui = P431PanelBinding.inflate(host.layoutInflater)
    private val dialog = AlertDialog.Builder(host).create()
    /**
     * Close is always index 0. Rows and the details button are appended in call order, which fixes
     * the up/down focus order.
     */
    private val actions = mutableListOf<View>(ui.p431Close)
    private val scroll get() = ui.p431Scroll
    private val list get() = ui.p431List

    init {
        ui.p431Heading.setText(title)
        ui.p431Close.setOnClickListener { dialog.dismiss() }
        navigate(ui.p431Close)
    }

    /** Moves focus between panel actions on D-pad up/down, scrolling first while the details button is shown. */
    private fun navigate(view: View) {
        view.setOnKeyListener { _, code, event ->
            val down = code == KeyEvent.KEYCODE_DPAD_DOWN
            // Keys other than up and down return false so the system still handles them.
            val step = if (code == KeyEvent.KEYCODE_DPAD_UP) -1
            else if (down) 1 else return@setOnKeyListener false
            // Both press and release of up/down are consumed by returning true, but only the press
            // acts, so one key press moves one step.
            if (event.action == KeyEvent.ACTION_DOWN) {
                val index = actions.indexOf(view)
                if (ui.p431More.isVisible && scroll.canScrollVertically(step)) {
                    // Scroll instead of moving focus while the content can still scroll.
                    scroll.scrollBy(0, step * scroll.height * 2 / 3)
                } else {
                    // getOrNull ignores out-of-range indices, so focus stays put at either end.
                    // Reaching Close at index 0 also scrolls the content back to the top.
                    val next = index + step
                    actions.getOrNull(next)?.requestFocus()
                    if (next == 0) scroll.scrollTo(0, 0)
                }
            }
            true
        }
    }

    fun row(icon: Int, label: Int, value: String = "", action: (() -> Unit)? = null): TextView {
        val row = P431RowBinding.inflate(host.layoutInflater, list, false)
        with(row) {
            p431Icon.setImageResource(icon)
            p431Label.setText(label)
            p431Value.text = value
            // Rows without an action are neither focusable nor in actions, so D-pad navigation
            // skips them.
            if (action == null) p431Arrow.isGone = true else {
                actions += root
                root.isFocusable = true
                navigate(root)
                root.setOnClickListener {
                    // The isShowing check keeps a click arriving after dismissal from running the
                    // action again.
                    if (dialog.isShowing) {
                        action()
                        dialog.dismiss()
                    }
                }
            }
        }
        list.addView(row.root)
        // Returns the value view so callers can change the shown value later.
        return row.p431Value
    }

    fun details(refresh: (Boolean, TextView) -> Unit) {
        // Captures only rows added so far. Rows added after details stay visible when the toggle
        // switches to the details text.
        val basicViews = (0 until list.childCount).map(list::getChildAt)
        val text = TextView(host).apply {
            val padding = resources.getDimensionPixelSize(R.dimen.space_s)
            setPadding(padding, padding, padding, padding)
            setTextColor(ContextCompat.getColor(host, R.color.text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.p431_label))
            setLineSpacing(padding.toFloat(), 1f)
            isGone = true
        }
        list.addView(text)
        val more = ui.p431More.apply {
            isVisible = true
            // Appending here places the details button after every row added before details in the
            // focus order.
            actions += this
            navigate(this)
        }
        val update = object : Runnable {
            override fun run() {
                // Stops rescheduling once the dialog is gone. The dismiss listener also removes
                // any pending run.
                if (!dialog.isShowing) return
                refresh(text.isVisible, text)
                more.postDelayed(this, 1_000)
            }
        }
        more.setOnClickListener {
            // show is true when switching to details. The basic rows hide, the text appears, and
            // refresh runs at once with the new state.
            val show = !text.isVisible
            basicViews.forEach { it.isGone = show }
            text.isGone = !show
            more.setText(if (show) R.string.p431_summary else R.string.p431_advanced)
            scroll.scrollTo(0, 0)
            refresh(show, text)
        }
        // The refresh loop starts when the dialog appears and passes the current details
        // visibility on each one-second tick.
        dialog.setOnShowListener { update.run() }
        dialog.setOnDismissListener { more.removeCallbacks(update) }
    }

    fun show(): AlertDialog {
        dialog.show()
        // Set after show because the dialog installs its own layout when first shown, which would
        // replace content set earlier.
        dialog.setContentView(ui.root)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
            // Falls back to the display width while the activity's decor view has not been laid
            // out yet and reports width 0.
            val width = host.window.decorView.width.takeIf { it > 0 }
                ?: host.resources.displayMetrics.widthPixels
            val preferred = host.resources.getDimensionPixelSize(R.dimen.p431_width)
            // For example, a 1920 px wide window caps the panel at 1280 px, so a larger preferred
            // width is reduced.
            setLayout(minOf(preferred, width * 2 / 3), WindowManager.LayoutParams.MATCH_PARENT)
        }
        // Index 1 is the first clickable row, or the details button when no row has an action.
        // With neither, focus is left unchanged.
        actions.getOrNull(1)?.requestFocus() // First action after Close.
        return dialog
    }
}

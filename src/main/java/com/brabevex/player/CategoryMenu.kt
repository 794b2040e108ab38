/*
 * Decides when a press on a category row should open its hide/pin menu, and builds that menu.
 * handleKey and onLongClick share a per-view tag flag, so a held OK key and the view's own long
 * click open the menu only once per press. The release that follows the opening is swallowed. show
 * reads the current pin state, applies the chosen action through CategoryPrefs, then calls
 * onChanged so the caller can refresh. Every entry point first checks CategoryPrefs.isManageable
 * and does nothing for other categories.
 */
package com.brabevex.player

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * Actions over a category (hide/pin).
 *
 * The menu opens on MENU, on OK/ENTER held down (first repeat or long press) or on a long click.
 * A short OK press passes through so it still selects the category.
 */
object CategoryMenu {

    // Marks a view whose menu already opened for the current press. Kept as a view tag,
    // so the state lives and dies with the view.
    private val FIRED = R.id.categoryRow

    /**
     * Returns true when the event is consumed. For a held OK: DOWN with repeat 0 clears the flag
     * and passes; DOWN with repeat 1 sets it and opens the menu; later DOWNs are consumed; UP with
     * the flag set clears it and is consumed.
     */
    fun handleKey(view: View, keyCode: Int, event: KeyEvent, category: Category, open: () -> Unit): Boolean {
        if (!CategoryPrefs.isManageable(category.id)) return false
        if (keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_DOWN) {
            open()
            return true
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return false
        // A fresh press resets the flag and passes through as a normal click.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            view.setTag(FIRED, false)
            return false
        }
        // A tag that was never set reads as null, so the comparison with true treats it as not
        // fired.
        val fired = view.getTag(FIRED) == true
        return when {
            // OK held: open the menu once, on the first repeat or long press.
            event.action == KeyEvent.ACTION_DOWN && !fired &&
                (event.repeatCount > 0 || event.isLongPress) -> {
                view.setTag(FIRED, true)
                // Stop the view's own long press and pressed state so the hold doesn't also click.
                view.cancelLongPress()
                view.isPressed = false
                open()
                true
            }

            // Further repeats are consumed.
            event.action == KeyEvent.ACTION_DOWN -> true
            // The release after the menu opened is consumed so it doesn't select the category.
            event.action == KeyEvent.ACTION_UP && fired -> {
                view.setTag(FIRED, false)
                view.isPressed = false
                true
            }

            else -> false
        }
    }

    /**
     * Opens the menu on long click, unless a held key already opened it (see FIRED).
     * The flag clears itself after 1.5s.
     */
    fun onLongClick(view: View, category: Category, open: () -> Unit): Boolean {
        if (!CategoryPrefs.isManageable(category.id)) return false
        if (view.getTag(FIRED) == true) return true
        view.setTag(FIRED, true)
        // Without this timed reset, a touch long click has no key release to clear the flag. The
        // next long click would then be swallowed without opening, unless a fresh key press reset
        // it first.
        view.postDelayed({ view.setTag(FIRED, false) }, 1500)
        open()
        return true
    }

    fun show(activity: Activity, kind: String, category: Category, onChanged: () -> Unit) {
        if (!CategoryPrefs.isManageable(category.id)) return
        // Read when the dialog opens, so the second label matches the toggle it will perform.
        val pinned = CategoryPrefs.isPinned(activity, kind, category.id)
        val options = arrayOf(
            activity.getString(R.string.category_hide),
            activity.getString(if (pinned) R.string.category_unpin else R.string.category_pin),
        )
        AlertDialog.Builder(activity)
            .setTitle(category.name)
            .setItems(options) { _, which ->
                when (which) {
                    // The indexes follow the options array order: 0 hides, and 1 pins or unpins.
                    0 -> CategoryPrefs.hide(activity, kind, category.id, category.name)
                    1 -> CategoryPrefs.togglePin(activity, kind, category.id)
                }
                // Runs after either choice. Cancel has a null listener, so dismissing the dialog
                // never calls onChanged.
                onChanged()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

}

/*
 * Makes the text fields of a dialog usable with a TV remote, as the login form is: the keyboard's
 * action key closes the keyboard and moves focus on to the next field, or to the dialog's
 * positive button after the last one. hook may run before and after show; fields not created yet
 * are hooked by the later call, and hooking a field again changes nothing.
 */
package com.brabevex.player.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

object TvKeyboard {
    fun hook(dialog: Dialog) {
        val root = dialog.window?.peekDecorView() ?: return
        val fields = fields(root)
        fields.forEachIndexed { index, field ->
            field.setOnEditorActionListener { view, _, _ ->
                val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                val next: View? = fields.getOrNull(index + 1) ?: (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)
                next?.requestFocus()
                true
            }
        }
    }

    private fun fields(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { fields(view.getChildAt(it)) }
        else -> emptyList()
    }
}

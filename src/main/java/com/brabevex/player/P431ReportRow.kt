/*
 * Adds a panel row with a fixed report icon, title and text. The given action is passed through to
 * the row.
 */
package com.brabevex.player

import com.brabevex.player.R

internal class P431ReportRow(private val panel: P431Panel, private val activity: PlayerActivity) : (String, () -> Unit) -> Unit {
    override fun invoke(label: String, action: () -> Unit) {
        panel.row(
            R.drawable.p431_report,
            R.string.tools43_report,
            activity.getString(R.string.p431_report),
            action,
        )
    }
}

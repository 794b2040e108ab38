/*
 * Decides, before the player opens, whether saved progress should resume, restart or be ignored.
 * It reads vodId and kind from the intent to look up saved progress. A short or missing position
 * launches at once. A longer one shows a two-choice dialog, and the choice is written onto the
 * intent before it launches. The player reads EXTRA_START_OVER to know which way to start.
 */
package com.brabevex.player

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog

object ResumePrompt {

    // Under this there is nothing meaningful to ask about: the item was barely
    // started, so it is played from the top.
    private const val ASK_THRESHOLD_MS = 30_000L

    /** Set on the intent when playback should start over instead of resuming. */
    const val EXTRA_START_OVER = "startOver"

    /**
     * Launches [playerIntent], asking first whether to resume when there is saved progress.
     *
     * No saved progress -> launch unchanged, no dialog.
     * A saved position under [ASK_THRESHOLD_MS] -> launch with [EXTRA_START_OVER] set.
     * Otherwise -> ask whether to resume or start over, and only launch once the user
     * has decided. The decision is passed in by mutating the finished [playerIntent].
     */
    fun launch(activity: Activity, playerIntent: Intent) {
        val vodId = playerIntent.getStringExtra("vodId") ?: ""
        // Only series and movie have progress lookups; any other kind, or no kind at all, skips
        // the lookup.
        val kind = when (playerIntent.getStringExtra("kind")) {
            "series" -> MediaKind.SERIES
            "movie" -> MediaKind.MOVIE
            else -> null   // no progress lookup for other kinds
        }
        // A missing vodId becomes empty and is treated as blank, so no lookup is made.
        val saved = if (kind == null || vodId.isBlank()) null
                    else PlaybackProgress.get(activity, kind, vodId)

        // For example, 12,000 ms starts over with no dialog, while exactly 30,000 ms is not under
        // the threshold and shows the dialog.
        if (saved == null || saved.positionMs < ASK_THRESHOLD_MS) {
            // Nothing to ask about. A short saved position is not worth resuming,
            // so playback starts from the top.
            if (saved != null) playerIntent.putExtra(EXTRA_START_OVER, true)
            activity.startActivity(playerIntent)
            return
        }

        val title = playerIntent.getStringExtra("name") ?: ""
        val options = arrayOf(
            activity.getString(R.string.resume_from, clock(saved.positionMs)),
            activity.getString(R.string.start_over),
        )
        AlertDialog.Builder(activity)
            .setTitle(title.ifBlank { activity.getString(R.string.rail_continue) })
            .setItems(options) { _, which ->
                if (which == 1) playerIntent.putExtra(EXTRA_START_OVER, true)
                activity.startActivity(playerIntent)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun clock(ms: Long): String {
        val total = ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // Hours appear only when the position reaches one hour; for example, 3,725,000 ms gives
        // 1:02:05 and 95,000 ms gives 1:35.
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }
}

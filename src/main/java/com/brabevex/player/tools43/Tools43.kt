/*
 * Runs a sleep timer for the player screen and, when a report endpoint is configured, adds a
 * stream-problem report action to the player menu. The start method re-posts a main-thread alarm
 * that calls start again once the timer's remaining time elapses, and closes the activity when the
 * timer is consumed. A report moves from bindMenu to the report list, then confirm, then send,
 * with a readiness check off the main thread at each step. All of these steps share the generation
 * counter and the request job, so invalidate makes any older callback fail the active check and do
 * nothing.
 */
package com.brabevex.player.tools43

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.brabevex.player.R
import com.brabevex.player.ServiceProfiles
import com.brabevex.player.ui.FocusEffects
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The sleep timer the next [PlaybackTimer43] takes over.
 */
internal var nextTimer = SleepTimer()

/** Milliseconds that keep counting through deep sleep. */
internal fun now(): Long = SystemClock.elapsedRealtime()

/** Settings entry point plus the optional stream-problem feature. */
class Tools43(
    private val host: AppCompatActivity,
    private val channel: () -> String,
) {
    /**
     * Lazy, and taken from a ViewModel scoped to the activity, so the same timer instance is
     * reused while the activity is recreated.
     */
    private val timer by lazy {
        ViewModelProvider(host).get(PlaybackTimer43::class.java).timer
    }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each firing runs start again, which re-checks the timer and posts the next delay.
     */
    private val alarm = Runnable { start() }

    /** Reporting stays off while no endpoint is configured. */
    private val endpoint: String? = "".takeIf(String::isNotEmpty)

    /**
     * Snapshot token for async work; only invalidate changes it.
     */
    private var generation = 0L
    private var request: Job? = null
    private var menu: AlertDialog? = null
    private var dialog: AlertDialog? = null
    /**
     * Blocks a second upload while one is running; the finally block in send always clears it,
     * even on cancellation.
     */
    private var sending = false

    /**
     * Removing the alarm first keeps repeated calls from stacking callbacks. For example, if
     * remaining returns 300000, start runs again in five minutes. Returns false when the activity
     * is closing or the timer has just run out.
     */
    fun start(): Boolean {
        handler.removeCallbacks(alarm)
        if (host.isFinishing || host.isDestroyed) return false
        val at = now()
        timer.attach(at)
        if (timer.consume(at)) {
            // Clears the alarm, dialogs and pending jobs before the task is sent back and
            // finished.
            stop()
            host.moveTaskToBack(true)
            host.finish()
            return false
        }
        // When remaining returns null, no alarm is posted.
        timer.remaining(at)?.let { handler.postDelayed(alarm, it) }
        return true
    }

    fun stop() {
        handler.removeCallbacks(alarm)
        invalidate()
    }

    fun appendTo(actions: MutableList<Pair<String, () -> Unit>>) {
        val minutes = timer.minutes(now())
        // A running timer adds the minutes to the label, for example 12 minutes left. A timer
        // showing zero uses the plain label.
        val label = host.getString(R.string.tools43_timer).let {
            if (minutes == 0) it else host.getString(R.string.player_setting_value, it, host.getString(R.string.tools43_left, minutes))
        }
        // Keeping the picker in dialog lets invalidate dismiss it; a selection calls start so the
        // new time is armed at once.
        actions.add(label to { dialog = choose(host, timer, playing = true) { start() } })
    }

    private fun target(): ReportTarget? =
        ReportTarget.capture(channel(), ServiceProfiles.active(host)?.serviceType)

    fun invalidate() {
        generation++
        request?.cancel()
        request = null
        menu?.dismiss()
        menu = null
        dialog?.dismiss()
        dialog = null
    }

    /**
     * All conditions must hold. Switching channel or service changes target(), which quietly drops
     * any report in progress.
     */
    private fun active(token: Long, expected: ReportTarget): Boolean =
        token == generation && !host.isFinishing && !host.isDestroyed &&
            host.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && expected == target()

    /**
     * Cancels the previous menu's work first. The dismiss listener clears menu only if this popup
     * is still the current one, so an older popup cannot clear a newer one.
     */
    fun bindMenu(popup: AlertDialog, add: (String, () -> Unit) -> Unit) {
        invalidate()
        menu = popup
        val token = generation
        popup.setOnDismissListener { if (menu === popup) menu = null }
        val endpoint = endpoint ?: return
        val target = target() ?: return
        request = host.lifecycleScope.launch {
            val transport = withContext(Dispatchers.IO) { ReportTransport(endpoint) }
            // The report action is added only if the popup and state are still unchanged after the
            // off-thread check.
            if (withContext(Dispatchers.IO) { transport.ready() } &&
                popup.isShowing && menu === popup && active(token, target)
            ) {
                add(host.getString(R.string.tools43_report)) {
                    // Checked again on click, because the menu can stay open while the channel or
                    // activity state changes.
                    if (popup.isShowing && menu === popup && active(token, target)) {
                        report(token, target, transport)
                    }
                }
            }
        }
    }

    private fun message(text: Int) {
        dialog = AlertDialog.Builder(host).setMessage(text).setPositiveButton(android.R.string.ok, null).show()
    }

    private fun report(token: Long, expected: ReportTarget, transport: ReportTransport) {
        // Shows a notice instead of opening a second report while one is uploading.
        if (sending) return message(R.string.tools43_sending)
        val labels = listOf(
            R.string.tools43_signal,
            R.string.tools43_freeze,
            R.string.tools43_audio,
            R.string.tools43_wrong,
        ).map { host.getString(it) }
        val current = AlertDialog.Builder(host)
            .setTitle(R.string.tools43_report)
            .setItems(labels.toTypedArray(), null)
            .setNegativeButton(R.string.cancel, null)
            .show()
        dialog = current
        // Replacing the list's click listener keeps the dialog open during the readiness check; it
        // is dismissed explicitly below. The index maps into Issue.values(), so the label order
        // must match the declaration order of Issue.
        current.listView.setOnItemClickListener { _, _, index, _ ->
            if (!active(token, expected) || request?.isActive == true) return@setOnItemClickListener
            val pending = Report.create(expected.channel, Issue.values()[index], expected.service)
                ?: return@setOnItemClickListener
            request = host.lifecycleScope.launch {
                val ready = withContext(Dispatchers.IO) { transport.ready() }
                // Stops if the dialog was replaced or closed during the check.
                if (!current.isShowing || dialog !== current || !active(token, expected)) return@launch
                current.dismiss()
                if (ready) confirm(token, pending, labels[index], transport)
                else message(R.string.tools43_not_sent)
            }
        }
    }

    private fun confirm(token: Long, pending: Report, label: String, transport: ReportTransport) {
        val text = pending.target.service
            ?.let { host.getString(R.string.tools43_confirm_service, pending.channel, label, it) }
            ?: host.getString(R.string.tools43_confirm, pending.channel, label)
        val confirmation = AlertDialog.Builder(host)
            .setTitle(R.string.tools43_report)
            .setMessage(text)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.tools43_send) { _, _ ->
                if (!sending && active(token, pending.target)) send(token, pending, transport)
            }
            .show()
        // Focus starts on Cancel, so sending needs a deliberate move to the send button.
        confirmation.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus()
        dialog = confirmation
    }

    private fun send(token: Long, pending: Report, transport: ReportTransport) {
        sending = true
        request = host.lifecycleScope.launch {
            try {
                val ready = withContext(Dispatchers.IO) { transport.ready() }
                if (!active(token, pending.target)) return@launch
                // Readiness is checked again just before the upload.
                if (!ready) return@launch message(R.string.tools43_not_sent)
                val saved = withContext(Dispatchers.IO) { transport.send(pending) }
                // A result is shown only if no other dialog is open, so it never covers one the
                // user has just opened.
                if (active(token, pending.target) && dialog?.isShowing != true) {
                    message(if (saved) R.string.tools43_saved else R.string.tools43_failed)
                }
            } finally {
                sending = false
            }
        }
    }

    companion object {
        fun settings(host: AppCompatActivity, row: View, value: TextView) {
            FocusEffects.applySubtle(row)

            // Reflects the timer for the next session, which is separate from the player's timer.
            fun refresh() {
                val minutes = nextTimer.minutes(now())
                value.text = if (minutes == 0) host.getString(R.string.tools43_off)
                else host.getString(R.string.tools43_pending, minutes)
            }
            row.setOnClickListener {
                choose(host, nextTimer, playing = false, ::refresh)
            }
            refresh()
        }

        private fun choose(
            host: AppCompatActivity,
            timer: SleepTimer,
            playing: Boolean,
            changed: () -> Unit,
        ): AlertDialog {
            val choices = SleepTimer.choices.map { host.getString(R.string.tools43_minutes, it) }.toMutableList()
            // A running timer adds a cancel entry after the duration choices. With three choices,
            // index 3 is cancel, getOrNull returns null and the timer is cancelled.
            if (timer.minutes(now()) > 0) choices += host.getString(R.string.tools43_cancel)
            return AlertDialog.Builder(host)
                .setTitle(if (playing) R.string.tools43_stop else R.string.tools43_next)
                .setItems(choices.toTypedArray()) { _, index ->
                    SleepTimer.choices.getOrNull(index)?.let { timer.arm(it, if (playing) now() else null) }
                        ?: timer.cancel()
                    changed()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }
}

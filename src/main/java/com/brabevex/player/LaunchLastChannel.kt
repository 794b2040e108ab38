/*
 * Loads the cached live-channel bundle for a profile on the IO dispatcher and resolves the startup
 * target to a channel the content guard permits. It then waits briefly for window focus and either
 * asks the user or opens the player directly. Each suspension can outlast the home screen, the
 * session server or startup eligibility, so these are rechecked after every step. launchOnce is
 * the only path that starts PlayerActivity, and it marks the activity as interrupted by the user.
 */
package com.brabevex.player

import android.content.Intent

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun launchLastChannel(
    activity: HomeActivity,
    server: String,
    target: Home43Startup.Target,
    profile: String
) {
    val warm = withContext(Dispatchers.IO) {
        LiveChannelCache.loadBundle(
            activity,
            profile
        )
    }
    // The IO load may finish after the user left home or switched server, and then nothing should
    // be shown.
    if (!activity.ownsHome() || Session.server != server) return
    ContentGuard.remember(
        activity,
        MediaKind.LIVE,
        warm.categories
    )
    // Read after remember so the guard reflects the categories just stored.
    val guard = ContentGuard.current(activity)
    val channel = withContext(Dispatchers.Default) {
        home43Channel(
            target.id,
            warm.channels,
            warm.categories.map {
                it.id
            }.toHashSet(),
            guard
        )
    } ?: return
    // Give the window a short while to gain focus before deciding.
    repeat(40) {
        if (activity.hasWindowFocus() || !activity.ownsHome() ||
            activity.interruptedByUser
        ) return@repeat
        delay(
            50L
        )
    }
    // Without focus by now, or once startup is no longer eligible, the prompt or launch is skipped
    // entirely.
    if (!activity.hasWindowFocus() ||
        !activity.eligible(
            profile,
            server
        )
    ) return
    if (target.ask) {
        activity.startupDialog = AlertDialog.Builder(activity)
            .setMessage(
                activity.getString(
                    R.string.home43_ask,
                    channel.name
                )
            )
            .setNegativeButton(
                R.string.home43_stay,
                null
            )
            .setPositiveButton(
                R.string.home43_return
            ) { _, _ ->
                launchOnce(
                    activity,
                    channel,
                    profile,
                    server,
                    warm
                )
            }
            .show()
    } else {
        launchOnce(
            activity,
            channel,
            profile,
            server,
            warm
        )
    }
}

private fun launchOnce(
    activity: HomeActivity,
    channel: Channel,
    profile: String,
    server: String,
    warm: LiveChannelCache.Bundle
) {
    // Rechecked at click time because the dialog can be answered long after it appeared. The
    // identity check ensures the channel still comes from the bundle that is current for this
    // profile and server.
    if (!activity.eligible(
            profile,
            server
        ) || !ContentGuard.current(activity)
            .allows(channel) ||
        LiveChannelCache.current(profile, server) !== warm
    ) return
    // Set before starting the player; the focus wait above reads this flag.
    activity.interruptedByUser = true
    Home43Startup.pending(activity, channel.id)
    activity.startActivity(
        Intent(activity, PlayerActivity::class.java)
            .putExtra("streamId", channel.id)
            .putExtra("name", channel.name)
    )
}

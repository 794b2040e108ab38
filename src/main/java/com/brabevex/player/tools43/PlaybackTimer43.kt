/*
 * A ViewModel that takes the shared pending SleepTimer when it is created and puts a new empty one
 * in its place for the next instance.
 */
package com.brabevex.player.tools43

import androidx.lifecycle.ViewModel

/**
 * Holds the sleep timer for a playback screen.
 *
 * Each new instance takes over the shared pending timer and leaves a fresh one
 * in its place.
 */
class PlaybackTimer43 : ViewModel() {
    val timer: SleepTimer = nextTimer.also { nextTimer = SleepTimer() }
}

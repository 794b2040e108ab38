package com.brabevex.player.tools43

import android.os.SystemClock

/**
 * The sleep timer the next [PlaybackTimer43] takes over.
 */
internal var nextTimer = SleepTimer()

/** Milliseconds that keep counting through deep sleep. */
internal fun now(): Long = SystemClock.elapsedRealtime()

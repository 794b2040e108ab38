/*
 * Builds ExoPlayer load controls from a private Buffer profile of four durations in milliseconds
 * plus a byte target in MiB. main picks the maximum duration and byte target from the live flag
 * and the low-memory check, and preview uses a fixed small profile. Multiview wraps two controls
 * built over one shared allocator and routes each per-call decision to whichever control the
 * secondary flag selects, resizing the allocator when that choice changes. Lifecycle callbacks
 * reach both controls and clear the applied state, so the next call sets the size again.
 */
package com.brabevex.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.upstream.DefaultAllocator

/**
 * Load-control profiles for ExoPlayer.
 */
object PlaybackBuffers {
    /** Main player: live streams and low-memory devices get smaller buffers. */
    fun main(context: Context, live: Boolean): DefaultLoadControl =
        mainBuffer(DeviceMemory.isLow(context), live).create()

    /** Multiview preview tiles: small buffer. */
    fun preview(): DefaultLoadControl = Buffer(5000, 10000, 1500, 2500, 8).create()

    /** Main player with the buffer profile the user chose (a [Mode]'s plan). */
    fun plan(plan: Plan): DefaultLoadControl = Buffer(plan.min, plan.max, plan.start, plan.resume, plan.mib).create()

    /**
     * One MiB in bytes (1,048,576), so a mib of 48 becomes a target of 50,331,648 bytes; the
     * product is an Int, so it holds only up to 2047 MiB.
     */
    private const val MIB = 1024 * 1024

    /**
     * Branch order matters because live && low is tested first: a live stream on a low-memory
     * device gets 20,000 ms, while a non-live stream on a normal device gets 50,000 ms.
     */
    private fun mainBuffer(low: Boolean, live: Boolean) = Buffer(
        min = 15_000,
        max = when {
            live && low -> 20_000
            live -> 40_000
            low -> 30_000
            else -> 50_000
        },
        start = 2_500,
        resume = 5_000,
        mib = if (low) 20 else 48
    )

    private data class Buffer(
        val min: Int,
        val max: Int,
        val start: Int,
        val resume: Int,
        val mib: Int
    ) {
        // Without an argument each control gets its own new allocator, while Multiview passes one
        // shared allocator. Because size thresholds take priority, the byte target can stop
        // loading before the max duration is reached. A zero back buffer keeps nothing behind the
        // playhead.
        fun create(allocator: DefaultAllocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)): DefaultLoadControl =
            DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setBufferDurationsMs(min, max, start, resume)
                .setTargetBufferBytes(mib * MIB)
                .setPrioritizeTimeOverSizeThresholds(false)
                .setBackBuffer(0, false)
                .build()
    }

    /**
     * LoadControl for a multiview slot that switches between a primary and a smaller secondary
     * profile. Both controls share one allocator, whose target size follows the active profile.
     */
    class Multiview private constructor(
        private val allocator: DefaultAllocator,
        private val primaryBuffer: Buffer,
        private val secondaryBuffer: Buffer,
        initialSecondary: Boolean,
        private val primary: DefaultLoadControl = primaryBuffer.create(allocator),
        private val alternate: DefaultLoadControl = secondaryBuffer.create(allocator)
    ) : LoadControl by primary {

        /**
         * The secondary profile buffers 3 to 8 seconds and targets 4 MiB, against the primary's
         * live profile of up to 40,000 ms and 48 MiB.
         */
        constructor(context: Context, secondary: Boolean) : this(
            DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
            mainBuffer(DeviceMemory.isLow(context), live = true),
            Buffer(3_000, 8_000, 1_000, 2_000, 4),
            secondary
        )

        /**
         * Marked volatile so a change written on one thread is seen by the playback thread the
         * next time current() reads it.
         */
        @Volatile
        var secondary: Boolean = initialSecondary

        /**
         * Null means no allocator size has been applied yet, which forces current() to set it on
         * its next call.
         */
        private var appliedSecondary: Boolean? = null

        private fun current(): LoadControl {
            // The flag is read once so that the applied size and the returned control agree even
            // if the flag flips mid-call.
            val target = secondary
            if (target != appliedSecondary) {
                allocator.setTargetBufferSize((if (target) secondaryBuffer else primaryBuffer).mib * MIB)
                appliedSecondary = target
            }
            return if (target) alternate else primary
        }

        /**
         * Both controls are prepared because either can be chosen later, and clearing the applied
         * state makes the next decision set the allocator size again.
         */
        override fun onPrepared(playerId: PlayerId) {
            primary.onPrepared(playerId)
            alternate.onPrepared(playerId)
            appliedSecondary = null
        }

        override fun onTracksSelected(
            parameters: LoadControl.Parameters,
            trackGroups: androidx.media3.exoplayer.source.TrackGroupArray,
            trackSelections: Array<out androidx.media3.exoplayer.trackselection.ExoTrackSelection>
        ) = current().onTracksSelected(parameters, trackGroups, trackSelections)

        override fun shouldContinueLoading(
            parameters: LoadControl.Parameters
        ) = current().shouldContinueLoading(parameters)

        override fun getBackBufferDurationUs(playerId: PlayerId) = current().getBackBufferDurationUs(playerId)

        override fun retainBackBufferFromKeyframe(playerId: PlayerId) = current().retainBackBufferFromKeyframe(playerId)

        override fun shouldStartPlayback(
            parameters: LoadControl.Parameters
        ) = current().shouldStartPlayback(
            parameters
        )

        /**
         * Both controls share the allocator, so both get the stop and the size is applied again
         * afterwards.
         */
        override fun onStopped(playerId: PlayerId) {
            primary.onStopped(playerId)
            alternate.onStopped(playerId)
            appliedSecondary = null
        }

        override fun onReleased(playerId: PlayerId) {
            primary.onReleased(playerId)
            alternate.onReleased(playerId)
            appliedSecondary = null
        }
    }
}

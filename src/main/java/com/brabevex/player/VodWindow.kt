/*
 * Stores a sliding range of stream bytes in a file of at most capacity bytes, where absolute
 * position p lives at file offset p modulo capacity. start and end bound what is held, and end
 * minus start never exceeds capacity. append extends or restarts the range, and read copies out
 * whatever lies inside it. Any I/O failure closes the window, so every later call reports nothing
 * held.
 */
package com.brabevex.player

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * A fixed-size ring buffer on disk holding the most recently downloaded contiguous range of one
 * stream, so that bytes read again can be served locally.
 */
class VodWindow(
    private val capacity: Long,
    private val file: RandomAccessFile,
) : Closeable {

    /**
     * Absolute stream positions; the held range runs from start inclusive to end exclusive.
     */
    private var start = 0L
    private var end = 0L
    private var closed = false

    @Synchronized
    operator fun contains(position: Long): Boolean =
        !closed && position in start until end

    /** A write that does not continue the stored range starts a new one. */
    @Synchronized
    fun append(position: Long, data: ByteArray, offset: Int, length: Int) {
        if (closed || length <= 0) return
        try {
            // Resetting start discards everything held before, since only one contiguous range is
            // tracked.
            if (position != end) start = position
            transfer(position, data, offset, length, write = true)
            end = position + length
            // Oldest bytes are overwritten by wrap-around: with a 16 MiB capacity and end at 20
            // MiB, start moves to at least 4 MiB.
            start = maxOf(start, end - capacity)
        } catch (e: IOException) {
            close()
        }
    }

    @Synchronized
    fun read(position: Long, data: ByteArray, offset: Int, length: Int): Int {
        if (!contains(position)) return 0
        // Clipped to the held range, so a read near end may return fewer bytes than were asked
        // for.
        val bytes = minOf(length.toLong(), end - position).toInt()
        return try {
            transfer(position, data, offset, bytes, write = false)
            bytes
        } catch (e: IOException) {
            // A read that failed midway left `data` half- or un-filled; the reply length is the
            // only truth the caller has about what the array holds.
            close()
            0
        }
    }

    /** The window wraps around the end of the file, where a write or read crosses seams. */
    private fun transfer(position: Long, data: ByteArray, offset: Int, length: Int, write: Boolean) {
        var moved = 0
        while (moved < length) {
            // Splits at the file's end: capacity 100, position 250 and length 80 move 50 bytes at
            // offset 50, then 30 at offset 0.
            val at = (position + moved) % capacity
            val step = minOf(capacity - at, (length - moved).toLong()).toInt()
            file.seek(at)
            if (write) file.write(data, offset + moved, step) else file.readFully(data, offset + moved, step)
            moved += step
        }
    }

    @Synchronized
    override fun close() {
        // Idempotent; a failure while closing is ignored because the window is unusable either
        // way.
        if (closed) return
        closed = true
        try {
            file.close()
        } catch (e: IOException) {
        }
    }

    companion object {
        private const val MIB = 1L shl 20

        /** Capacity for one window; 0 means this storage cannot afford one. */
        fun limit(free: Long, low: Boolean): Long = when {
            // Free space of 400 MiB gives 16 MiB; 600 MiB gives 64 MiB unless low is set.
            free < 320 * MIB -> 0
            !low && free >= 512 * MIB -> 64 * MIB
            else -> 16 * MIB
        }

        /** Only movies and series with a known container (mp4 when unspecified) qualify. */
        fun accepts(kind: MediaKind?, id: String, ext: String): Boolean =
            (kind == MediaKind.MOVIE || kind == MediaKind.SERIES) && id.isNotBlank() &&
                (ext.ifBlank { "mp4" }.lowercase() in setOf("mp4", "m4v", "mkv", "avi", "webm", "mov"))

        /**
         * The open file is already unlinked, so the disk space is returned to the system the
         * moment the returned window closes or the process dies — even without close() running.
         */
        @Throws(IOException::class)
        fun create(dir: File, low: Boolean): VodWindow? {
            val capacity = limit(dir.usableSpace, low)
            if (capacity == 0L) return null
            val probe = File.createTempFile("vod-", null, dir)
            val file = RandomAccessFile(probe, "rw")
            try {
                // A window is only built on a file whose name is already gone; if removal fails,
                // the handle is closed and null is returned.
                if (!probe.delete()) {
                    file.close()
                    return null
                }
                return VodWindow(capacity, file)
            } catch (cause: SecurityException) {
                file.close()
                throw cause
            }
        }
    }
}

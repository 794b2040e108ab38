/*
 * Wraps each upstream source so that a plain GET of one item can be answered from a shared disk
 * window instead of the network. The factory creates one VodWindow on the first eligible open and
 * shares it among every Source it hands out. Each Source tracks its request start, the bytes it
 * has returned and the stream's total length. It switches to the network when the window lacks the
 * next byte, copying network bytes back into the window as they pass.
 */
package com.brabevex.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.Closeable
import java.io.IOException

/**
 * Wraps every source the player opens so that bytes of [item] already downloaded in this session
 * are served again from a disk [VodWindow] when the player reads the same range a second time.
 */
class VodRewind(
    context: Context,
    private val upstream: DataSource.Factory,
    private val item: Uri,
    private val low: Boolean,
) : DataSource.Factory, Closeable {

    private val app = context.applicationContext
    private var window: VodWindow? = null
    private var attempted = false

    /**
     * Creation is tried only once; a failure leaves the window null for the rest of this factory's
     * life, so later opens go straight to the network.
     */
    @Synchronized
    private fun acquire(): VodWindow? {
        if (!attempted) {
            attempted = true
            window = try {
                VodWindow.create(app.cacheDir, low)
            } catch (e: IOException) {
                null
            } catch (e: RuntimeException) {
                null
            }
        }
        return window
    }

    @Synchronized
    override fun close() {
        // Marking the attempt as done keeps acquire from building a new window after close, so
        // once closed every source stays network-only.
        attempted = true
        window?.close()
        window = null
    }

    override fun createDataSource(): DataSource = Source(upstream.createDataSource())

    private inner class Source(private val net: DataSource) : DataSource {

        private var request: DataSpec? = null
        private var cache: VodWindow? = null
        private var network = false
        private var consumed = 0L
        // Full stream length learned from a usable response, or -1 while unknown; close leaves it
        // set, so a later open of this source can skip the network.
        private var total = -1L

        override fun addTransferListener(transferListener: TransferListener) =
            net.addTransferListener(transferListener)

        override fun open(dataSpec: DataSpec): Long {
            request = dataSpec
            consumed = 0L
            // Only a whole-to-end GET of item, sent with no header but Icy-MetaData, uses the
            // window; any other request leaves cache null.
            cache = dataSpec.takeIf {
                it.uri == item &&
                    it.httpMethod == DataSpec.HTTP_METHOD_GET &&
                    it.length == C.LENGTH_UNSET.toLong() &&
                    it.uriPositionOffset == 0L &&
                    it.httpRequestHeaders.keys.all { key -> key.equals("Icy-MetaData", ignoreCase = true) }
            }?.let { acquire() }
            // Served from disk when the start byte is held: with total 1000 and position 400 the
            // reply is 600 and no connection is made.
            if (total > dataSpec.position && cache?.contains(dataSpec.position) == true) {
                return total - dataSpec.position
            }
            return connect(dataSpec)
        }

        /** Remembers the offered range and drops the window once the offer turns out unusable. */
        private fun connect(spec: DataSpec): Long {
            network = true
            val length = net.open(spec)
            cache ?: return length
            val end = spec.position + length
            // A response marked no-store or no-cache, or an mpegurl playlist, counts as live
            // content and is not replayed.
            val live = net.responseHeaders.any { (key, values) ->
                (key.equals("Cache-Control", ignoreCase = true) &&
                    values.any { it.contains("no-store", true) || it.contains("no-cache", true) }) ||
                    (key.equals("Content-Type", ignoreCase = true) &&
                        values.any { it.contains("mpegurl", true) })
            }
            // Kept only if the length is known and agrees with any earlier total: position 100
            // with length 900 sets total 1000, and a later open at 300 must then report 700.
            val usable = length > 0 && !live && (total < 0 || total == end)
            if (usable) {
                total = end
            } else {
                // Closing the factory drops the shared window for every source, not just this one.
                this@VodRewind.close()
                cache = null
            }
            return length
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            val request = checkNotNull(this.request)
            val at = request.position + consumed
            // Until the window runs short this source has no connection; a miss at the current
            // byte opens the network from there, and reads stay on it afterwards.
            if (!network) {
                if (at >= total) return C.RESULT_END_OF_INPUT
                val cached = cache?.read(at, buffer, offset, length) ?: 0
                if (cached > 0) return cached.also { consumed += it }
                connect(request.subrange(consumed))
            }
            val read = net.read(buffer, offset, length)
            if (read > 0) {
                // Bytes are stored at their absolute stream position, so other sources and later
                // opens can find them.
                cache?.append(at, buffer, offset, read)
                consumed += read
            }
            return read
        }

        // While answering from disk there is no connection, so the request URI and no headers are
        // reported.
        override fun getUri(): Uri? = if (network) net.uri else request?.uri

        override fun getResponseHeaders(): Map<String, List<String>> =
            if (network) net.responseHeaders else emptyMap()

        override fun close() {
            request = null
            cache = null
            if (network) {
                network = false
                net.close()
            }
        }
    }
}

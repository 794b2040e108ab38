/*
 * Measures download speed and latency over HTTPS against a fixed test endpoint. run first times a
 * small request in measureLatency, then streams a larger payload, reporting percentages through
 * onProgress and building a SpeedTestResult from the byte count and elapsed time. Both phases put
 * their connection in activeConnection, so cancel, which may be called from another thread, can
 * set the shared flag and disconnect whichever request is in flight.
 */
package com.brabevex.player

import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class SpeedTestRunner {
    /**
     * Set by cancel and reset at the start of run. It is checked between the two phases and before
     * every read, and it is volatile so a flag set on another thread is seen by the IO loop.
     */
    @Volatile
    private var cancelled = false
    /**
     * Holds the connection currently in progress, or null. cancel takes and clears it atomically,
     * so from there it is disconnected at most once.
     */
    private val activeConnection = AtomicReference<HttpURLConnection?>(null)

    fun cancel() {
        cancelled = true
        // Disconnecting stops an in-flight connect or read rather than waiting for the loop's next
        // flag check or for the timeouts.
        activeConnection.getAndSet(null)?.disconnect()
    }

    /**
     * Runs on the IO dispatcher, so onProgress is invoked on that thread: 0 first, then values
     * 1..99 while reading, and 100 only after a non-empty download.
     */
    suspend fun run(onProgress: (Int) -> Unit): SpeedTestResult = withContext(Dispatchers.IO) {
        cancelled = false
        onProgress(0)
        // Measure RTT first with a small request.
        val pingMs = measureLatency()
        coroutineContext.ensureActive()
        if (cancelled) throw java.util.concurrent.CancellationException("Speed test cancelled")

        // Payload is 10 MiB on low-resource devices and 16 MiB otherwise; the same value is the
        // denominator for the percentage.
        val bytes = if (PerformanceProfile.isLowResource()) 10 * 1024 * 1024 else 16 * 1024 * 1024
        val connection = openConnection(bytes)
        activeConnection.set(connection)
        val buffer = ByteArray(64 * 1024)
        var read: Int
        var total = 0L
        var lastPercent = -1
        val start = SystemClock.elapsedRealtimeNanos()
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            connection.inputStream.buffered(buffer.size).use { input ->
                while (true) {
                    coroutineContext.ensureActive()
                    if (cancelled) throw java.util.concurrent.CancellationException("Speed test cancelled")
                    read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Example: 4,194,304 of 16,777,216 bytes gives 25. Clamping keeps the first
                    // read at 1 or more and holds the value at 99 until the loop ends, even if the
                    // server sends more than requested.
                    val percent = ((total * 100) / bytes).coerceIn(1L, 99L).toInt()
                    if (percent != lastPercent) {
                        lastPercent = percent
                        onProgress(percent)
                    }
                }
            }
        } finally {
            // Clears the shared slot only if it still holds this connection, then disconnects
            // either way, so the connection is closed on success, error or cancellation.
            activeConnection.compareAndSet(connection, null)
            connection.disconnect()
        }
        // A 2xx response with an empty body is still treated as a failure.
        if (total <= 0) throw IOException("No data received")
        // Timing started before responseCode, so connection setup is included; the floor of 1 ns
        // avoids division by zero. Example: 16,777,216 bytes in 2 s is 134,217,728 bits / 2 / 1e6
        // ≈ 67.1 Mbps.
        val seconds = ((SystemClock.elapsedRealtimeNanos() - start).coerceAtLeast(1) / 1_000_000_000.0)
        onProgress(100)
        SpeedTestResult(
            downloadMbps = total * 8.0 / seconds / 1_000_000.0,
            pingMs = pingMs,
            bytesDownloaded = total
        )
    }

    private fun measureLatency(): Long {
        val connection = openConnection(64 * 1024)
        activeConnection.set(connection)
        // The measured time covers connecting, the response headers and the first body byte; only
        // that one byte is read from the 64 KiB body.
        val start = SystemClock.elapsedRealtimeNanos()
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("Latency test failed")
            connection.inputStream.use { input ->
                if (input.read() < 0) throw IOException("Latency test returned no data")
            }
            // Converts nanoseconds to whole milliseconds, with a minimum of 1.
            return ((SystemClock.elapsedRealtimeNanos() - start) / 1_000_000L).coerceAtLeast(1)
        } finally {
            activeConnection.compareAndSet(connection, null)
            connection.disconnect()
        }
    }

    private fun openConnection(bytes: Int): HttpURLConnection {
        val base = "https://stream.example/api/speed-test"
        // Joins with '&' if the base already has a query string, otherwise starts one with '?'.
        val separator = if (base.contains('?')) '&' else '?'
        // The timestamp makes each URL distinct, which, together with useCaches off and no-cache,
        // keeps responses from being served from a cache.
        val url = URL("$base${separator}bytes=$bytes&t=${System.currentTimeMillis()}")
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 12000
            useCaches = false
            // Asking for identity encoding keeps the body uncompressed, so the counted bytes match
            // the transferred payload.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("X-Novera-Speed-Test", "lumen-player")
            setRequestProperty("User-Agent", "Lumen-Player/4.3.2")
        }
    }
}

/** One finished test: download speed in megabits per second, latency and bytes read. */
data class SpeedTestResult(
    val downloadMbps: Double,
    val pingMs: Long,
    val bytesDownloaded: Long,
)

/*
 * Runs size-capped HTTP GETs for login and turns OkHttp's async callbacks into a suspending call.
 * One shared client keeps no idle connections, and a per-call resolver builds a derived client.
 * The result is a code-and-text response, or null on transport error, missing body or oversize
 * body.
 */
package com.brabevex.player

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

internal object LoginNetwork {
    /**
     * Zero idle pool connections plus the Connection: close header mean each request opens a fresh
     * connection.
     */
    private val client = OkHttpClient.Builder()
        .dns(LoginDns())
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    suspend fun get(url: String, agent: String, dns: Dns? = null, reportFailure: (Throwable) -> Unit = {}): LoginHttpResponse? =
        suspendCancellableCoroutine { continuation ->
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", agent)
                .header("Cache-Control", "no-cache")
                .header("Connection", "close")
                .build()
            // newBuilder shares the base client's pool and dispatcher, so only name resolution
            // differs.
            val networkClient = dns?.let { client.newBuilder().dns(it).build() } ?: client
            val call = networkClient.newCall(request)
            // A cancelled call then lands in onFailure, where the isActive checks skip reporting
            // and resuming.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) try { reportFailure(e) } catch (_: Throwable) {}
                    if (continuation.isActive) continuation.resume(null)
                }

                override fun onResponse(call: Call, response: Response) {
                    val value = response.use {
                        runCatching {
                            val source = it.body?.source() ?: return@use null
                            // Bodies larger than 64 KiB are discarded and yield null.
                            val output = Buffer()
                            while (output.size <= 65_536L) {
                                // Reads are capped at 4,096 bytes and at 65,537 in total, so one
                                // spare byte detects oversize: a 65,536-byte body ends with a
                                // 1-byte read returning -1 and is kept, while a 70,000-byte body
                                // stops at 65,537 and is dropped.
                                val read = source.read(output, minOf(4_096L, 65_537L - output.size))
                                if (read == -1L) break
                            }
                            if (output.size > 65_536L) return@use null
                            LoginHttpResponse(it.code, output.readUtf8())
                        }.getOrElse {
                            try { reportFailure(it) } catch (_: Throwable) {}
                            null
                        }
                    }
                    if (continuation.isActive) continuation.resume(value)
                }
            })
        }
}

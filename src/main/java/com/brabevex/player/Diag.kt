/*
 * Sends diagnostic reports as JSON over HTTP POST. Crashes go through a default uncaught-exception
 * handler, and events or caught failures go through a background IO coroutine scope. Both paths
 * build the body with buildBody and send it with post. post swallows every exception, so reporting
 * never throws back to the caller. install should run once, early, so the handler wraps whichever
 * handler was set before it.
 */
package com.brabevex.player

import android.content.Context
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL

object Diag {
    private const val URL_DIAG = "https://diag-host.example/api/app-diag"
    /**
     * SupervisorJob keeps one failed post from cancelling the scope and every later send.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Evita reenviar el mismo evento dos veces seguidas.
    private var lastSignature = ""

    fun install(context: Context) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The crash report goes out on a daemon thread that is waited on for at most 2 seconds, so
        // a slow network cannot hold the dying process indefinitely.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // El handler recibe Throwable y no cualquier Exception.
                val body = buildBody("crash", describe(error), stackOf(error))
                val send = Thread { runCatching { post(body) } }
                send.isDaemon = true
                send.start()
                send.join(2_000)
            } catch (_: Throwable) {
            }
            // This runs even when reporting failed, because the catch above swallows everything,
            // so normal crash handling still happens.
            previous?.uncaughtException(thread, error)
        }
    }

    fun event(name: String, message: String = "") = send(name, message, "")

    fun failure(name: String, error: Throwable) = send(name, describe(error), stackOf(error))

    private fun send(name: String, message: String, stack: String) {
        // Only consecutive duplicates are dropped: A, A, B sends A and B, while A, B, A sends all
        // three. The stack is not part of the signature.
        val signature = "$name|$message"
        if (signature == lastSignature) return
        lastSignature = signature
        scope.launch { post(buildBody(name, message, stack)) }
    }

    private fun describe(error: Throwable?): String {
        if (error == null) return ""
        return "${error.javaClass.simpleName}: ${error.message.orEmpty()}"
    }

    private fun stackOf(error: Throwable?): String {
        if (error == null) return ""
        val writer = StringWriter()
        error.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }

    internal fun buildBody(event: String, message: String, stack: String) = JSONObject()
        .put("event", event)
        .put("version", "4.3.2 (110)")
        .put("device", "${Build.MANUFACTURER} ${Build.MODEL} / ${Build.BRAND}")
        .put("android", Build.VERSION.RELEASE + " sdk" + Build.VERSION.SDK_INT)
        .put("message", message)
        .put("stack", stack)
        .toString()

    internal fun post(body: String) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(URL_DIAG).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 5_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode makes the request complete, and the value itself is ignored.
            conn.responseCode
        } catch (_: Exception) {
        } finally {
            conn?.disconnect()
        }
    }
}

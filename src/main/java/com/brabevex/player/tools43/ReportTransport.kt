/*
 * Carries stream-problem reports to the configured endpoint over HTTP. ready asks the endpoint
 * whether it takes reports now; send posts one report as JSON. Both block, so callers run them off
 * the main thread, and both turn any failure into false.
 */
package com.brabevex.player.tools43

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ReportTransport(private val endpoint: String) {
    /** True when the endpoint answers a GET with a 2xx status. */
    fun ready(): Boolean = request("GET", null)

    /** Posts channel, issue code and list; true when the endpoint accepted it with a 2xx status. */
    fun send(report: Report): Boolean = request(
        "POST",
        JSONObject()
            .put("channel", report.channel)
            .put("issue", report.issue.code)
            .put("service", report.target.service ?: JSONObject.NULL)
            .toString(),
    )

    private fun request(method: String, body: String?): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 5_000
                requestMethod = method
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            body?.let { text -> connection.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) } }
            connection.responseCode in 200..299
        } catch (_: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }
}

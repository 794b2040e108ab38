/*
 * Resolves IPv4 addresses for a host, either through DNS-over-HTTPS JSON endpoints or through the
 * system resolver, and builds an OkHttp Dns that pins one host to a given address list.
 * lookupSecure tries the endpoints in order and passes each response body to parseAnswers. Any
 * failure becomes an empty list rather than an exception. describePage stands apart and condenses
 * an HTML page into a one-line summary.
 */
package com.brabevex.player

import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object SecureDns {
    /**
     * callTimeout caps each whole request at 6 seconds, so two failing endpoints cost at most
     * about 12 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .callTimeout(6, TimeUnit.SECONDS)
        .build()

    /**
     * The host is appended raw after "name=". List order sets preference: the second endpoint is
     * asked only when the first fails or returns no addresses.
     */
    private val endpoints = listOf(
        "https://dns.google/resolve?type=A&name=",
        "https://cloudflare-dns.com/dns-query?type=A&name="
    )

    // DNS-over-HTTPS lookup; tries each endpoint until one yields addresses.
    fun lookupSecure(host: String): List<InetAddress> {
        for (base in endpoints) {
            // Network errors, JSON parse errors and malformed URLs all collapse to an empty list,
            // which moves the loop on to the next endpoint.
            val found = runCatching {
                val request = Request.Builder()
                    .url(base + host)
                    .header("Accept", "application/dns-json")
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use emptyList()
                    parseAnswers(response.body?.string().orEmpty())
                }
            }.getOrDefault(emptyList())
            if (found.isNotEmpty()) return found
        }
        return emptyList()
    }

    /**
     * Keeps only IPv4 results to match the A-only DoH queries. An unknown host yields an empty
     * list instead of throwing.
     */
    fun lookupSystem(host: String): List<InetAddress> =
        runCatching { Dns.SYSTEM.lookup(host).filterIsInstance<Inet4Address>() }.getOrDefault(emptyList())

    internal fun parseAnswers(json: String): List<InetAddress> {
        val answer = JSONObject(json).optJSONArray("Answer") ?: return emptyList()
        val ips = mutableListOf<InetAddress>()
        for (i in 0 until answer.length()) {
            val item = answer.optJSONObject(i) ?: continue
            // Type 1 is an A record, so CNAME and other entries in the chain are skipped.
            if (item.optInt("type") != 1) continue
            val value = item.optString("data")
            // The dotted-quad check runs before getByName so that only literal addresses are
            // converted, never names needing another lookup.
            if (value.matches("""\d{1,3}(\.\d{1,3}){3}""".toRegex())) {
                ips += InetAddress.getByName(value)
            }
        }
        return ips
    }

    /**
     * Every other hostname falls through to system DNS. The match ignores case.
     */
    fun fixed(host: String, ips: List<InetAddress>): Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> =
            if (hostname.equals(host, ignoreCase = true)) ips else Dns.SYSTEM.lookup(hostname)
    }

    /**
     * Returns "titulo=… texto=… urls=…" with the title cut to 60 chars, the text to 120, and up to
     * 3 distinct links of 60 chars each. Script and style bodies are removed before tags are
     * stripped so their code stays out of the text. Links are taken from the raw HTML.
     */
    fun describePage(html: String): String {
        val title = Regex("""(?is)<title[^>]*>(.*?)</title>""")
            .find(html)?.groupValues?.get(1)?.trim().orEmpty()
        val text = html
            .replace(Regex("""(?is)<(script|style)[^>]*>.*?</\1>"""), " ")
            .replace(Regex("""(?s)<[^>]+>"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
        val links = Regex("""https?://[^\s"'<>]+""")
            .findAll(html)
            .map { it.value.take(60) }
            .distinct()
            .take(3)
            .toList()
        return "titulo=${title.take(60)} texto=${text.take(120)} urls=${links.joinToString(",")}"
    }
}

package com.brabevex.player

import java.net.InetAddress

/**
 * Looks up one host through the system resolver and through secure DNS, and returns
 * both results together.
 */
internal class DiagnoseLookup(private val host: String) {
    /** The system resolver's addresses for the host, then the secure resolver's. */
    fun lookup(): Pair<List<InetAddress>, List<InetAddress>> =
        SecureDns.lookupSystem(host) to SecureDns.lookupSecure(host)
}

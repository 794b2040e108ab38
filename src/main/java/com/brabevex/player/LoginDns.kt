package com.brabevex.player

import java.net.Inet6Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * Ordena las direcciones resueltas poniendo las IPv4 antes que las IPv6,
 * manteniendo el orden original dentro de cada familia.
 */
class LoginDns(private val delegate: Dns = Dns.SYSTEM) : Dns {
    override fun lookup(hostname: String): List<InetAddress> =
        delegate.lookup(hostname).sortedWith(compareBy { it is Inet6Address })
}

/*
 * Stateless mapper from an address to text, usable as a joinToString transform.
 */
package com.brabevex.player

import java.net.InetAddress

/** The address's text form, or empty when it has none. */
internal object SecureAddressText : (InetAddress) -> CharSequence {
    override fun invoke(address: InetAddress) = address.hostAddress ?: ""
}

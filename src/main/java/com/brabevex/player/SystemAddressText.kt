/*
 * Stateless address-to-text mapper with the same shape as SecureAddressText, usable with
 * joinToString.
 */
package com.brabevex.player

import java.net.InetAddress

/** The address's text form, or empty when it has none. */
internal object SystemAddressText : (InetAddress) -> CharSequence {
    override fun invoke(it: InetAddress) = it.hostAddress ?: ""
}

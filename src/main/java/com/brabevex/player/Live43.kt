/*
 * Builds a stable name-based UUID key, prefixing the profile's length so colons cannot shift the
 * split.
 */
package com.brabevex.player

import java.util.UUID

internal fun live43Key(profile: String, channel: String): String? {
    if (profile.isBlank() || channel.isBlank()) return null
    val material = profile.length.toString() + ":" + profile + ":" + channel
    return "route43:" + UUID.nameUUIDFromBytes(material.toByteArray())
}

/*
 * Values read from or sent to an Xtream-style panel: live channels, categories, guide programmes,
 * the credentials of the active session and the stored IPTV service profiles.
 */
package com.brabevex.player

/** One live channel; categoryId ties it to a [Category] of the same panel. */
data class Channel(
    val id: String,
    val name: String,
    val logo: String,
    val categoryId: String,
)

data class Category(val id: String, val name: String)

/** One guide programme; start inclusive, end exclusive, both in wall-clock milliseconds. */
data class EpgProgram(
    val title: String,
    val description: String,
    val startMs: Long,
    val endMs: Long,
)

/** The active session's profile id and credentials, taken together by Session.snapshot. */
data class ServiceCredentials(
    val profileId: String,
    val server: String,
    val user: String,
    val pass: String,
)

/** One stored IPTV account; ServiceProfiles keeps a list of them. Times are epoch milliseconds. */
data class IptvServiceProfile(
    val id: String,
    val displayName: String,
    val serverUrl: String,
    val username: String,
    val password: String,
    val serviceType: String = "xtream",
    val createdAt: Long = System.currentTimeMillis(),
    val lastSyncAt: Long = 0L,
)

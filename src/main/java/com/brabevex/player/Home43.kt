/*
 * Helpers for the home live row: choosing a stamp, finding one allowed channel by id, and taking
 * the first twelve allowed channels.
 */
package com.brabevex.player

fun home43Stamp(now: Long, prior: Long, reusedOldHalf: Boolean): Long =
    if (reusedOldHalf) prior else now

/**
 * Gives null for a blank or unknown id, a blank or unlisted category, or a guard rejection. With
 * duplicate ids, only the first match is checked.
 */
fun home43Channel(
    id: String,
    channels: List<Channel>,
    categories: Set<String>,
    guard: ContentGuard.Filter
): Channel? = channels.firstOrNull { it.id == id }
    ?.takeIf { id.isNotBlank() && it.categoryId.isNotBlank() && it.categoryId in categories && guard.allows(it) }

fun home43Window(
    channels: Sequence<Channel>,
    guard: ContentGuard.Filter
): List<Channel> = channels.filter(guard::allows).take(12).toList()

/*
 * Finds a visible live channel by id among the cached channel bundle.
 */
package com.brabevex.player

fun PlayerActivity.findPreviousChannel(previous: String): Channel? = ContentGuard.visibleChannels(this, LiveChannelCache.loadBundle(this)).firstOrNull { it.id == previous }

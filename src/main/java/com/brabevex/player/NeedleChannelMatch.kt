/*
 * The match ignores case: needle "news" keeps "Local NEWS 24", and an empty needle keeps every
 * channel.
 */
package com.brabevex.player

/** Keeps the channels whose name contains the search term. */
internal class NeedleChannelMatch(private val needle: String) :
    (com.brabevex.player.Channel) -> Boolean {
    override fun invoke(channel: com.brabevex.player.Channel) = channel.name.contains(needle, true)
}

/*
 * Hands each JSON reader to the API's parseChannel, the same call ChannelParser makes for the
 * channel list.
 */
package com.brabevex.player

/** Parses a channel entry for a catalog search. */
internal class SearchChannelParser(private val api: XtreamApi) :
    (android.util.JsonReader) -> com.brabevex.player.Channel? {
    override fun invoke(reader: android.util.JsonReader) = api.parseChannel(reader)
}

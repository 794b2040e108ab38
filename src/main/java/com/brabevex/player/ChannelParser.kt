/*
 * Hands each JSON reader straight to the API's parseChannel, reading one entry per call.
 */
package com.brabevex.player

/** Parses a channel entry for the channel list. */
internal class ChannelParser(private val api: XtreamApi) :
    (android.util.JsonReader) -> com.brabevex.player.Channel? {
    override fun invoke(reader: android.util.JsonReader) = api.parseChannel(reader)
}

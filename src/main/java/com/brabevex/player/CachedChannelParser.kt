/*
 * Delegates each JsonReader to the held XtreamApi's parseChannel, returning one Channel.
 */
package com.brabevex.player

import android.util.JsonReader

internal class CachedChannelParser(private val api: XtreamApi) : (JsonReader) -> Channel? {
    override fun invoke(reader: JsonReader): Channel? = api.parseChannel(reader)
}

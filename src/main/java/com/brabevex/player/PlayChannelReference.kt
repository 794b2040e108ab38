/*
 * Function reference that forwards a channel to playChannel on the bound receiver. The receiver is
 * cast to ChannelsActivity on every call.
 */
package com.brabevex.player

internal class PlayChannelReference(
    private val receiver: Any?,
) : Function1<Channel, Unit> {
    override fun invoke(channel: Channel) {
        (receiver as ChannelsActivity).playChannel(channel)
    }
}

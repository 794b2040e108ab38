/*
 * Function reference that forwards a channel to playChannel on the bound receiver. The receiver is
 * cast to ChannelsActivity on every call.
 */
package com.brabevex.player

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlayChannelReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    ChannelsActivity::class.java,
    "playChannel",
    "playChannel(Lcom/brabevex/player/Channel;)V",
    0,
),
    Function1<Channel, Unit> {
    override fun invoke(p1: Channel) {
        (receiver as ChannelsActivity).playChannel(p1)
    }
}

/*
 * Function reference that forwards a possibly null channel to selectGuideChannel on the bound
 * receiver. That receiver must be a ChannelsActivity, or the cast fails.
 */
package com.brabevex.player

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class GuideChannelSelector(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    ChannelsActivity::class.java,
    "selectGuideChannel",
    "selectGuideChannel(Lcom/brabevex/player/Channel;)V",
    0,
),
    Function1<Channel?, Unit> {
    override fun invoke(p1: Channel?) {
        (receiver as ChannelsActivity).selectGuideChannel(p1)
    }
}

/*
 * Function reference that forwards a possibly null channel to selectGuideChannel on the bound
 * receiver. That receiver must be a ChannelsActivity, or the cast fails.
 */
package com.brabevex.player

internal class GuideChannelSelector(
    private val receiver: Any?,
) : Function1<Channel?, Unit> {
    override fun invoke(channel: Channel?) {
        (receiver as ChannelsActivity).selectGuideChannel(channel)
    }
}

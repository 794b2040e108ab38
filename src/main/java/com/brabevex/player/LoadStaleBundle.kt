/*
 * Loads the saved channel bundle for the profile from LiveChannelCache, which may be null.
 */
package com.brabevex.player

internal class LoadStaleBundle(
    private val activity: ChannelsActivity,
    private val credentials: ServiceCredentials,
) {
    fun run(): LiveChannelCache.Bundle? {
        return LiveChannelCache.loadBundle(activity, credentials.profileId)
    }
}

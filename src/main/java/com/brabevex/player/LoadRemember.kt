/*
 * Stores the loaded channels and categories in LiveChannelCache under the profile id, using the
 * server and channel list the shared refs hold when run is called.
 */
package com.brabevex.player

import kotlin.jvm.internal.Ref

internal class LoadRemember(
    private val credentials: ServiceCredentials,
    private val effectiveServer: Ref.ObjectRef<String>,
    private val list: Ref.ObjectRef<List<Channel>>,
    private val cats: List<Category>,
) {
    fun run() {
        LiveChannelCache.remember(
            credentials.profileId,
            effectiveServer.element,
            LiveChannelCache.Bundle(list.element, cats),
        )
    }
}

/*
 * Fetches channels from a given server with stale cache allowed, reporting whether that server
 * yields any.
 */
package com.brabevex.player

import kotlin.jvm.internal.Ref

internal class LoadVerifyChannels(
    private val credentials: ServiceCredentials,
    private val request: CatalogRequest,
    private val verifiedChannels: Ref.ObjectRef<List<Channel>>,
) {
    suspend fun run(server: String): Boolean {
        val result = XtreamApi.channelsResult(server, credentials.user, credentials.pass, request.copy(allowStaleCache = true))
        // The shared ref is only overwritten by a non-empty result, so an earlier list survives an
        // empty check.
        result.items.takeIf { it.isNotEmpty() }?.let { verifiedChannels.element = it }
        return result.items.isNotEmpty()
    }
}

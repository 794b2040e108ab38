/*
 * Builds the dashboard's live channel list from the cached channel window and wraps each channel
 * as a LIVE media item.
 */
package com.brabevex.player

suspend fun loadDashboardChannelsItems(activity: HomeActivity, profileId: String, server: String): List<MediaItemX> {
    val request = CatalogRequest(activity.applicationContext, profileId)
    val channels = Home43LiveCache.window(request, server) { activity.dashboardItems(server, it) }
    return channels.map { channel -> MediaItemX(channel.id, channel.name, channel.logo, channel.categoryId, MediaKind.LIVE) }
}

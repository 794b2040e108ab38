/*
 * Reads the cached home data stored for one account key and scope, passing the activity along.
 */
package com.brabevex.player

internal suspend fun HomeActivity.diskRead(accountKey: String, scope: String): HomeDiskCache.Read {
    return HomeDiskCache.read(this, accountKey, scope)
}

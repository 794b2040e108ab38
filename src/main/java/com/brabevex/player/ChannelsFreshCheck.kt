/*
 * Reports whether the LIVE cache file for this request and base counts as fresh.
 */
package com.brabevex.player

private class ChannelsFreshCheck(private val request: CatalogRequest, private val base: String) : () -> Boolean {
    override fun invoke(): Boolean =
        CatalogDiskCache.fresh(CatalogDiskCache.file(request, base, CatalogKind.LIVE), CatalogKind.LIVE)
}

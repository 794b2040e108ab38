/*
 * Groups any iterable of channels by category id, and each Grouping operation iterates the source
 * from the start.
 */
package com.brabevex.player

import kotlin.collections.Grouping

private class CountsGrouping(
    private val source: Iterable<Channel>,
) : Grouping<Channel, String> {
    override fun sourceIterator(): Iterator<Channel> {
        return source.iterator()
    }

    override fun keyOf(element: Channel): String {
        return element.categoryId
    }
}

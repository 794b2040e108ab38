/*
 * Groups channels from a sequence by category id, so Grouping operations such as eachCount can
 * tally channels per category.
 */
package com.brabevex.player

import kotlin.collections.Grouping

internal class AdultLooseGrouping(
    private val source: Sequence<Channel>,
) : Grouping<Channel, String> {
    override fun sourceIterator(): Iterator<Channel> {
        return source.iterator()
    }

    override fun keyOf(element: Channel): String {
        return element.categoryId
    }
}

/*
 * Sort key that orders media items by their name.
 */
package com.brabevex.player

internal object NameSortKey : (MediaItemX) -> Comparable<*> {
    override fun invoke(item: MediaItemX): Comparable<*> = item.name
}

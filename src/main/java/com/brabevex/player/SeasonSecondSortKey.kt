/*
 * Sort key giving the second part of an item's episode season pair.
 */
package com.brabevex.player

internal class SeasonSecondSortKey(private val activity: PlayerActivity) : (MediaItemX) -> Comparable<*> {
    override fun invoke(item: MediaItemX): Comparable<*> = activity.episodeSeason(item).second
}

/*
 * Sort key giving the first part of an item's episode season pair.
 */
package com.brabevex.player

internal class SeasonFirstSortKey(private val activity: PlayerActivity) : (MediaItemX) -> Comparable<*> {
    override fun invoke(item: MediaItemX): Comparable<*> = activity.episodeSeason(item).first
}

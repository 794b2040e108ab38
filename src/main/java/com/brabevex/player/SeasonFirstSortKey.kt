/*
 * Sort key giving the first part of an item's episode season pair.
 */
package com.brabevex.player

private class SeasonFirstSortKey(private val activity: PlayerActivity) : (MediaItemX) -> Comparable<*> {
    override fun invoke(item: MediaItemX): Comparable<*> = activity.episodeSeason(item).first
}

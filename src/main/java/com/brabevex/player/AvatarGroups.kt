/*
 * Maps avatar indices to title string resources, split into two lists that the picker shows as
 * separate tabs. Together the ranges cover 0 through 72 with no gap or overlap, and each list runs
 * in ascending order.
 */
package com.brabevex.player

import kotlin.ranges.IntRange

/**
 * The avatar picker groups the 73 portraits into named categories. The names
 * are string resources; only the index ranges live here.
 *
 * Rows must stay contiguous and in order: a profile's avatar index is what
 * `ProfileLook.AVATARS` is indexed by, so reordering here would change which
 * face every existing profile shows.
 */
object AvatarGroups {

    /**
     * title is a string resource id, not text. indices is inclusive, so 0..7 holds eight faces.
     */
    data class Group(val title: Int, val indices: IntRange)

    /** First tab: the animated set. */
    val animated = listOf(
        Group(R.string.av_friends,    0..7),
        Group(R.string.av_fantasy,    8..15),
        Group(R.string.av_space,      16..21),
        Group(R.string.av_galaxy,     22..28),
        Group(R.string.av_adventure,  29..33),
        Group(R.string.av_legends,    34..39),
        Group(R.string.av_stars,      40..43),
    )

    /** Second tab: the live-action set. */
    val live = listOf(
        Group(R.string.av_action,   44..49),
        Group(R.string.av_scifi,    50..55),
        Group(R.string.av_medieval, 56..61),
        Group(R.string.av_mystery,  62..65),
        Group(R.string.av_sports,   66..69),
        Group(R.string.av_urban,    70..72),
    )
}

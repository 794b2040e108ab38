/*
 * Cards of the dashboard's "live now" rail: WideTileAdapter's wide tile, which shows a channel's
 * logo and name (a channel has no plot or backdrop). A click hands the channel to onClick, and
 * D-pad up and down go to onVertical as in the other rail adapters.
 */
package com.brabevex.player

class LivePreviewAdapter(
    items: List<MediaItemX>,
    onClick: (MediaItemX) -> Unit,
    onVertical: (pos: Int, dir: Int) -> Boolean,
) : WideTileAdapter(items, onClick, onVertical)

/*
 * Exposes a rail's items as a lazy sequence, in rail order.
 */
package com.brabevex.player

private fun dashboardHeroItems(rail: Rail): Sequence<MediaItemX> = rail.items.asSequence()

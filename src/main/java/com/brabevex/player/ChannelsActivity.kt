/*
 * Preview timing constants and a favourites category id for the channel screen.
 */
package com.brabevex.player

private const val PREVIEW_DELAY_MS = 1_200L

private const val PREVIEW_RESUME_GAP_MS = 10_000L

private const val FAV_CATEGORY = "__favs"

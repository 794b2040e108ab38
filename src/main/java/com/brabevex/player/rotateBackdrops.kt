/*
 * Loops until cancelled, stepping backdropIndex with wraparound to 0 and crossfading to each URL's
 * hiRes form.
 */
package com.brabevex.player

import kotlinx.coroutines.delay

/** Rota el fondo principal cada 4 min. */
private suspend fun HomeActivity.rotateBackdrops() {
        while (true) {
            delay(240_000L)
            backdropIndex = (backdropIndex + 1) % backdropUrls.size
            crossfadeBackdrop(hiRes(backdropUrls[backdropIndex]))
        }
    }

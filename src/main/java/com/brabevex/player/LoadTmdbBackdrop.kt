/*
 * Shows the given image as the page backdrop by passing it to showPageBackdrop.
 */
package com.brabevex.player

internal fun CatalogActivity.loadTmdbBackdrop(image: String) {
    showPageBackdrop(image)
}

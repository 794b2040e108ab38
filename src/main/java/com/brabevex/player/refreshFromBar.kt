/*
 * The extra is set before load() runs, so it is present during that call.
 */
package com.brabevex.player

/**
 * Recarga el contenido actual marcando la carga como refresco forzado ("forceRefresh").
 */
internal fun HomeActivity.refreshFromBar() {
    intent.putExtra("forceRefresh", true)
    load()
}

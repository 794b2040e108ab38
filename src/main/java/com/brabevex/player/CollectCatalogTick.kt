/*
 * A stateless callback that returns Unit and does nothing on every call.
 */
package com.brabevex.player

/** Default no-op callback for the catalog collect. */
internal object CollectCatalogTick : () -> Unit {
    override fun invoke() = Unit
}

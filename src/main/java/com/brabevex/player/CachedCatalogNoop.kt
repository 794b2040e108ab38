/*
 * Zero-argument callback whose invoke does nothing and returns Unit.
 */
package com.brabevex.player

object CachedCatalogNoop : () -> Unit {
    override fun invoke() {
    }
}

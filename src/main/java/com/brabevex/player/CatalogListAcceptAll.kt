/*
 * Predicate that returns true for any input, including null, rejecting nothing.
 */
package com.brabevex.player

object CatalogListAcceptAll : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = true
}

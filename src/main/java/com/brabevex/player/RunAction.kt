package com.brabevex.player

/**
 * Wraps any lambda so it can be passed where a function object is expected.
 */
internal class RunAction(private val action: () -> Unit) : () -> Unit {
    override fun invoke() {
        action()
    }
}

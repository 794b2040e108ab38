/*
 * Wraps a login-opening lambda as a callable object that forwards every invocation.
 */
package com.brabevex.player

class HomeActivityOpenLoginWrapper(
    private val openLogin: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        openLogin()
    }
}

/*
 * Holds a resolved server, or by default an UNREACHABLE failure with group -1.
 */
package com.brabevex.player

data class LoginResolution(val server: String? = null, val failure: LoginProbe = LoginProbe.UNREACHABLE, val group: Int = -1)

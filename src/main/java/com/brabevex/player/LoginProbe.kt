/*
 * Lists the four outcomes a login probe can report.
 */
package com.brabevex.player

enum class LoginProbe { ACCEPTED, REJECTED, BLOCKED, UNREACHABLE }

/*
 * Reports whether ensureSession finished without throwing, turning any failure into false.
 * ensureSession throws unless the panel answers that the session's account is active.
 */
package com.brabevex.player

    private suspend fun tryEnsure() = runCatching { ensureSession() }.isSuccess

private suspend fun ensureSession() {
    val session = Session.snapshot()
    check(XtreamApi.accountStatus(session.server, session.user, session.pass).active) { "No active session" }
}

/*
 * Reports whether ensureSession finished without throwing, turning any failure into false.
 */
package com.brabevex.player

    private suspend fun tryEnsure() = runCatching { ensureSession() }.isSuccess

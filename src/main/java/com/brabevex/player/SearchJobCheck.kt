/*
 * Turns a coroutine context into a plain callback; each call returns normally while the job is
 * still active.
 */
package com.brabevex.player

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Throws [kotlinx.coroutines.CancellationException] once the catalog search's job has
 * been cancelled.
 */
internal class SearchJobCheck(private val job: CoroutineContext) : () -> Unit {
    override fun invoke() {
        job.ensureActive()
    }
}

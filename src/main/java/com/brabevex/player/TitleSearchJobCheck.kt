/*
 * Wraps a coroutine context as a no-argument callback, so code that takes only a plain function
 * can still stop on cancellation.
 */
package com.brabevex.player

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Throws [kotlinx.coroutines.CancellationException] once the title search's job has
 * been cancelled.
 */
internal class TitleSearchJobCheck(private val job: CoroutineContext) : () -> Unit {
    override fun invoke() {
        job.ensureActive()
    }
}

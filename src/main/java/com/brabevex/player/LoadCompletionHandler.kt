/*
 * Runs after the load job finishes normally, fails or is cancelled, and ends the cache's load
 * state each time.
 */
package com.brabevex.player

/** Completion handler for the load job: ends the load in [HomeMemoryCache]. */
private object LoadCompletionHandler : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        HomeMemoryCache.endLoad()
    }
}

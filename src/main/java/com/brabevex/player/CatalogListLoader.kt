/*
 * Loads one catalog list, using a fresh disk-cache file when possible and otherwise downloading.
 * load derives the cache file from the request and the URL from the kind's action, then calls
 * loadCatalog. During a download each collected row is also written to a pending cache write,
 * which is published only after a successful result. Up to two attempts are made, and a guard
 * change or blocked URL stops early with an empty unsuccessful result.
 */
package com.brabevex.player

import android.util.JsonReader

import java.io.File

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal class CatalogListLoader(
    private val request: CatalogRequest?,
    private val base: String,
    private val user: String,
    private val pass: String,
    private val kind: CatalogKind,
    private val parser: (JsonReader) -> Any?,
    private val limit: Int,
    private val accept: (Any?) -> Boolean
) {
    suspend fun load(): XtreamListResult<Any?> {
        val context = coroutineContext
        val file = request?.let { CatalogDiskCache.file(it, base, kind) }
        val url = XtreamApi.api(base, user, pass, kind.action)
        return if (file != null) {
            // Holding kind.lock keeps the freshness check, cache read and publish from
            // interleaving with another locked load of the same kind.
            kind.lock.withLock { loadCatalog(file, request, kind, context, url, parser, limit, accept) }
        } else {
            loadCatalog(file = null, request = request, kind = kind, context = context, url = url, parser = parser, limit = limit, accept = accept)
        }
    }

    private suspend fun loadCatalog(
        file: File?,
        request: CatalogRequest?,
        kind: CatalogKind,
        context: CoroutineContext,
        url: String,
        parser: (JsonReader) -> Any?,
        limit: Int,
        accept: (Any?) -> Boolean
    ): XtreamListResult<Any?> {
        // The cache is skipped when there is no file or the request forces a refresh; a null or
        // unsuccessful cached result falls through to downloading.
        if (file != null && request != null && !request.force && CatalogDiskCache.fresh(file, kind)) {
            val cached = CatalogDiskCache.read(file) { reader ->
                XtreamApi.collectCatalog(reader, parser, limit, accept, context::ensureActive)
            }
            if (cached != null && cached.successful) return cached
        }
        // Up to two download attempts, pausing once between them.
        repeat(2) { attempt ->
            context.ensureActive()
            // One-element array lets readCatalog report a guard change back to this code.
            val guardChanged = booleanArrayOf(false)
            val write = file?.let { CatalogDiskCache.Write(it) }
            try {
                val result = XtreamApi.readCatalog(url, { reader ->
                    XtreamApi.collectCatalog(reader, parser, limit, accept, context::ensureActive) { value ->
                        write?.row { XtreamApi.writeCatalogRow(this, value) }
                    }
                }, guardChanged)
                if (guardChanged[0] || PanelGuard.isBlocked(url)) return XtreamListResult(emptyList(), successful = false)
                if (result != null && result.successful) {
                    context.ensureActive()
                    // A live catalog clears the in-memory channel cache only when publish returns
                    // true.
                    if (write != null && write.publish()) {
                        if (kind.live) LiveChannelCache.clearMemory()
                    }
                    return result
                }
            } finally {
                // Runs on every exit from the attempt, including returns and cancellation.
                write?.discard()
            }
            // Only a failed first attempt waits 2500 ms before retrying.
            if (attempt == 0) delay(2500L)
        }
        return XtreamListResult(emptyList(), successful = false)
    }
}

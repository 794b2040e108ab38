/*
 * Reads cached live categories for the request and the current server, returning an empty list
 * when the result is null.
 */
package com.brabevex.player

import kotlin.jvm.internal.Ref

internal class LoadCategories(
    private val request: CatalogRequest,
    private val effectiveServer: Ref.ObjectRef<String>,
) {
    fun run(): List<Category> {
        return XtreamApi.cachedLiveCategories(request, effectiveServer.element).orEmpty()
    }
}

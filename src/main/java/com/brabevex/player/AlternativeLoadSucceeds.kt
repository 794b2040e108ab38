/*
 * Loads the catalog using candidate, stores a successful result in the shared verifiedLoad
 * reference for the caller, and reports whether the load succeeded.
 */
package com.brabevex.player

import kotlin.jvm.internal.Ref

internal suspend fun CatalogActivity.alternativeLoadSucceeds(
    request: CatalogRequest,
    user: String,
    pass: String,
    credentials: ServiceCredentials,
    verifiedLoad: Ref.ObjectRef<CatalogLoadResult?>,
    candidate: String
): Boolean {
    val result = loadItems(request, this, user, pass, credentials, candidate, true)
    if (result.successful) verifiedLoad.element = result
    return result.successful
}

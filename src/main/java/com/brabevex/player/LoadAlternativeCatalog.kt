/*
 * Fetches the catalog through Xtream calls, categories first and then movie and series lists,
 * filling payload only when all four succeed.
 */
package com.brabevex.player

import kotlin.jvm.internal.Ref

suspend fun loadAlternativeCatalog(
    activity: HomeActivity,
    server: String,
    profileId: String,
    user: String,
    pass: String,
    payload: Ref.ObjectRef<HomeCatalogPayload?>,
): Boolean {
    // Unlike the dashboard request, this one is built with the extra true flag.
    val request = CatalogRequest(activity.applicationContext, profileId, true)
    val movieCategories = XtreamApi.vodCategoriesResult(server, user, pass, request)
    val seriesCategories = XtreamApi.seriesCategoriesResult(server, user, pass, request)
    // Stops before the larger list downloads if either category call failed; on false, payload is
    // left untouched.
    if (!movieCategories.successful || !seriesCategories.successful) return false
    val movies = XtreamApi.moviesResult(server, user, pass, request)
    val series = XtreamApi.seriesResult(server, user, pass, request)
    if (!movies.successful || !series.successful) return false
    payload.element = HomeCatalogPayload(movies.items, series.items, movieCategories.items, seriesCategories.items)
    return true
}

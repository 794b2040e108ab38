/*
 * Waits out a debounce, claims previewKey, fetches TMDB details and extras, fills blank item
 * fields and renders the preview. A newer call overwrites previewKey, so an older call that
 * finishes its lookups later sees the mismatch and drops its result.
 */
package com.brabevex.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun HomeActivity.schedulePreviewFetch(scope: CoroutineScope, key: String, item: MediaItemX) {
        delay(if (PerformanceProfile.isLowResource()) 1_300L else 800L) // debounce corto
        previewKey = key
        val isSeries = item.kind == MediaKind.SERIES
        val isEpisode = item.categoryId.startsWith("__continue_episode:")
        val lookupTitle = if (isEpisode)
            // Episode rows search by the name without its episode tail, then cleaned.
            HomeActivity.EPISODE_TAIL.replace(item.name, "").trim().let { DisplayName.clean(it) } else item.name
        val details = runCatching { Tmdb.details(lookupTitle, isSeries, item.year) }.getOrNull()
        val extras = details?.let { runCatching { Tmdb.extras(it.tmdbId, isSeries) }.getOrNull() }
        // Runs after the slow network calls; a failed lookup gives null and still reaches this
        // check.
        if (!scope.isActive || !ownsHome() || previewKey != key) return
        // Completa los datos del proveedor con los de TMDB.
        // Solo sigue si el item aun esta en los rieles actuales.
        val currentItems = rails.flatMap { it.items }
        if (currentItems.none { it.kind == item.kind && it.id == item.id }) return
        // Episode titles are never cached.
        details?.title?.takeIf { it.isNotBlank() && !isEpisode }?.let { tmdbTitles[key] = it }
        // Provider values win and TMDB only fills blanks; a TMDB rating of "0.0" counts as
        // missing.
        val enriched = item.copy(
            name = if (isEpisode) details?.title ?: lookupTitle else item.name,
            backdrop = item.backdrop.ifBlank { details?.backdrop ?: "" },
            plot = item.plot.ifBlank { details?.overview ?: "" },
            year = item.year.ifBlank { details?.year ?: "" },
            rating = item.rating.ifBlank { details?.rating?.takeIf { it != "0.0" } ?: "" },
        )
        lastPreview = Triple(contentMode, enriched, extras)
        renderPreview(enriched, extras)
    }

/*
 * Loads the home screen's movie and series catalogs for the active account and renders the
 * snapshot for the current content mode. One coroutine on homeScope shows any stale disk cache
 * first, then moves disk and network work to IO and snapshot building to Default, storing results
 * in rows. Low-resource devices, or a fresh cache, fetch the catalogs one at a time; otherwise
 * five requests run in parallel. On failure it tries a server repair, then cached data, and
 * finally an error message; the launched job is kept in loadJob.
 */
package com.brabevex.player

import android.view.View
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun HomeActivity.load(accountKey: String, forceRefresh: Boolean, profile: IptvServiceProfile?, scope: String) = coroutineScope {
    // Main.immediate runs the steps before the first suspension at once when already on the main
    // thread, instead of waiting for a later dispatch.
    val job = launch(Dispatchers.Main.immediate) {
        val server = Session.server
        val user = Session.user
        val pass = Session.pass
        val expectedMode = contentMode
        val familySafe = FamilyProfiles.active(this@load).kids
        // Removing the extra keeps a later load from this same intent from forcing another
        // refresh.
        intent.removeExtra("forceRefresh")
        val request = CatalogRequest(applicationContext, accountKey, forceRefresh)

        val disk = withContext(Dispatchers.IO) { diskRead(accountKey, scope) }
        val staleCache = disk.stale
        val validCache = if (forceRefresh) null else disk.fresh
        // Stale rows are shown at once so the screen is not blank while the fetch runs; a forced
        // refresh skips this but can still fall back to staleCache on failure.
        if (!forceRefresh && staleCache != null) {
            rows.movies = staleCache.movies
            rows.series = staleCache.series
            rows.stamp = disk.stamp
            snapshotForMode()?.let { snapshot ->
                hideSyncOverlay()
                showSnapshot(snapshot)
                fillMissingPosters()
            }
        }
        // The dashboard loads in its own coroutine, so it never delays the catalog work below.
        if (contentMode == "home" && dashboardLiveItems.isEmpty()) homeScope.launch { loadDashboard(accountKey) }
        // With both fresh snapshots on disk there is nothing to fetch, and whatever the cache step
        // above rendered stays on screen.
        if (validCache?.movies != null && validCache.series != null) return@launch

        // The stamp stays cleared unless both catalogs come back new, when it is set to the
        // current time.
        rows.stamp = 0L
        var progress = 0
        // Advances the sync overlay's progress by one stage.
        fun realStage(label: Int) { progress++; updateSync(8 + (progress * 14), label) }

        // Categories and items are fetched one after the other, each reporting a stage, and an
        // unsuccessful response from either throws before any snapshot is built.
        suspend fun compactSnapshot(trends: List<Trend>, isSeries: Boolean): HomeSnapshot {
            val categoryResult = withContext(Dispatchers.IO) {
                compactSnapshotCategoryResult(isSeries, server, user, pass, request)
            }
            realStage(if (isSeries) R.string.sync_series else R.string.sync_movies)
            val contentResult = withContext(Dispatchers.IO) {
                compactSnapshotContentResult(isSeries, server, user, pass, request)
            }
            realStage(if (isSeries) R.string.sync_series else R.string.sync_movies)
            if (!categoryResult.successful || !contentResult.successful) {
                throw IllegalStateException("Catalog unavailable")
            }
            return withContext(Dispatchers.Default) {
                if (isSeries) {
                    compactSnapshot(true, contentResult, categoryResult, trends)
                } else {
                    compactSnapshot(false, contentResult, categoryResult, trends)
                }
            }
        }

        // Uses the fresh cached snapshot when present, otherwise fetches it.
        suspend fun ensure(trends: List<Trend>, isSeries: Boolean): HomeSnapshot {
            val cachedSnapshot = if (isSeries) validCache?.series else validCache?.movies
            if (cachedSnapshot != null) return cachedSnapshot
            val snapshot = compactSnapshot(trends, isSeries)
            // Storing the new snapshot in rows lets snapshotForMode and the later cache write see
            // it.
            if (isSeries) rows.series = snapshot else rows.movies = snapshot
            return snapshot
        }

        // Cancellation is rethrown so the coroutine still stops with homeScope; other failures are
        // logged and turned into null, so the other catalog can still load.
        suspend fun tryEnsure(trends: List<Trend>, isSeries: Boolean): HomeSnapshot? =
            try {
                ensure(trends, isSeries)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Diag.failure(if (isSeries) "catalog_series" else "catalog_movies", exception)
                null
            }

        val error: Exception = try {
            // When only one catalog has a fresh cache, this path fetches just the missing one,
            // because ensure returns cached snapshots directly.
            val lowResourceFastEntry = PerformanceProfile.isLowResource() || DeviceMemory.isLow(this@load) || validCache != null
            if (lowResourceFastEntry) {
                // Fetch the catalogs one at a time, starting with the current mode.
                val trendingItems = if (familySafe) emptyList() else withContext(Dispatchers.IO) { trendingFetch() }
                realStage(R.string.sync_finishing)
                // Fetching the current mode first lets its rows appear and the overlay hide before
                // the second catalog finishes.
                val seriesFirst = expectedMode == "series"
                val first = tryEnsure(trendingItems, seriesFirst)
                if (first != null) {
                    snapshotForMode()?.let { snapshot -> showSnapshot(snapshot) }
                    hideSyncOverlay()
                }
                val second = tryEnsure(trendingItems, !seriesFirst)
                if (first == null && second == null) {
                    throw IllegalStateException("Catalog unavailable")
                }
                // If the current mode's catalog failed and no stale data is on screen, the view
                // switches to the other mode so the catalog that did load is shown.
                if (first == null && staleCache == null) {
                    if (second == null) throw IllegalStateException("Catalog unavailable")
                    contentMode = if (seriesFirst) "movies" else "series"
                    updateTopNavigation()
                    showSnapshot(second)
                    hideSyncOverlay()
                }
            } else coroutineScope {
                // All five requests start together; awaiting them in order only sets the order of
                // progress labels. Their own scope turns a failed request into this block's
                // exception, caught below, instead of cancelling the whole load.
                val moviesJob = async(Dispatchers.IO) { movies(server, user, pass, request) }
                val seriesJob = startSeriesJob(server, user, pass, request)
                val movieCatsJob = async(Dispatchers.IO) { movieCats(server, user, pass, request) }
                val seriesCatsJob = async(Dispatchers.IO) { seriesCats(server, user, pass, request) }
                val trendingJob = async(Dispatchers.IO) { if (familySafe) emptyList() else trendingFetch() }
                val rawMovies = moviesJob.await(); realStage(R.string.sync_movies)
                val rawSeries = seriesJob.await(); realStage(R.string.sync_series)
                val movieCategories = movieCatsJob.await(); realStage(R.string.sync_movies)
                val seriesCategories = seriesCatsJob.await(); realStage(R.string.sync_series)
                val trendingItems = trendingJob.await(); realStage(R.string.sync_finishing)
                // Here one failed response discards all results, unlike the sequential path, which
                // keeps whichever catalog loaded.
                if (!rawMovies.successful || !rawSeries.successful || !movieCategories.successful || !seriesCategories.successful) {
                    throw IllegalStateException("Catalog unavailable")
                }
                val movieSnapshotJob = async(Dispatchers.Default) {
                    movieSnapshot(rawMovies, movieCategories, trendingItems)
                }
                val seriesSnapshotJob = async(Dispatchers.Default) {
                    seriesSnapshot(rawSeries, seriesCategories, trendingItems)
                }
                rows.movies = movieSnapshotJob.await(); rows.series = seriesSnapshotJob.await()
            }
            updateSync(92, R.string.sync_finishing)
            // The identity check skips a snapshot that is still the stale object assigned earlier,
            // so unchanged stale data is not written back; with a fresh cache every present
            // snapshot is kept.
            val movieResult = rows.movies?.takeIf { it !== staleCache?.movies || validCache != null }
            val seriesResult = rows.series?.takeIf { it !== staleCache?.series || validCache != null }
            if (movieResult != null && seriesResult != null) rows.stamp = System.currentTimeMillis()
            if (movieResult != null || seriesResult != null) {
                withContext(Dispatchers.IO) { saveDiskCache(accountKey, scope, movieResult, seriesResult, disk) }
                ServiceProfiles.markSynced(this@load, accountKey)
            }
            // If the current mode has nothing, for example after the switch above, it returns to
            // the mode captured at the start; if that is empty too, the throw sends control to the
            // fallback code below.
            val rendered = snapshotForMode() ?: run {
                contentMode = expectedMode
                updateTopNavigation()
                snapshotForMode(mode = expectedMode)
            } ?: throw IllegalStateException("Requested catalog unavailable")
            showSnapshot(rendered)
            updateSync(100, R.string.sync_finishing)
            // Capable devices fade the overlay out over 180 ms and hide it at the end; otherwise
            // it is hidden at once.
            if (!PerformanceProfile.isLowResource() && binding.syncOverlay.visibility == View.VISIBLE) {
                stopLoadingPulse()
                binding.syncOverlay.animate().alpha(0f).setDuration(180).withEndAction { hideSyncOverlay() }.start()
            } else {
                hideSyncOverlay()
            }
            fillMissingPosters()
            // Returning here means only a caught exception, yielded as the value of error, reaches
            // the recovery code.
            return@launch
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) { exception }

        // A blocked server skips both the cached recovery and the health check.
        val cachedFallback = if (PanelGuard.isBlocked(server)) null else recoverFromUnavailableServer(server, user, pass, accountKey)
        val recoveryFallback = if (cachedFallback == null && !PanelGuard.isBlocked(server)) {
            SessionHealth.check(this@load, server, user, pass, profile?.serviceType ?: "xtream")
        } else null
        if (recoveryFallback != null) {
            Diag.event("session_health", recoveryFallback.report(server))
            val repairedServer = recoveryFallback.workingServer
            // After a repaired server is saved, the session is restored and load is posted to run
            // again; loadJob is cleared first, and ownsHome is checked again when the post runs.
            if (ownsHome() && repairedServer != null && ServiceProfiles.updateServer(this@load, accountKey, repairedServer)) {
                Session.restore(this@load)
                Diag.event("server_repaired")
                loadJob = null
                binding.root.post {
                    if (ownsHome()) load()
                }
                return@launch
            }
        }

        val cachedState = cachedFallback ?: staleCache
        // Prefers the snapshot for the current mode, then movies, then series.
        val fallbackRendered = cachedState?.let { cache ->
            snapshotForMode(cache.movies, cache.series) ?: cache.movies ?: cache.series
        }
        if (fallbackRendered != null) {
            rows.movies = cachedState?.movies; rows.series = cachedState?.series
            hideSyncOverlay(); showSnapshot(fallbackRendered); fillMissingPosters(); return@launch
        }
        Diag.failure("home_load_failed", error)
        hideSyncOverlay(); val blocked = PanelGuard.isBlocked(server)
        // Set only when the health check knew the account, the active server failed, and no
        // working server was found.
        emptyGoesToLogin = !blocked && recoveryFallback != null && recoveryFallback.accountKnown &&
            !recoveryFallback.activeWorks && recoveryFallback.workingServer == null
        binding.empty.setText(when {
            emptyGoesToLogin -> R.string.session_expired
            // A blocked panel or an account the check did not know shows the busy message;
            // anything else offers a retry.
            blocked || recoveryFallback?.accountKnown == false -> R.string.panel_busy
            else -> R.string.load_failed_retry
        })
        binding.empty.visibility = View.VISIBLE
        binding.empty.requestFocus()
    }
    // With Main.immediate, code before the first suspension has already run when this assignment
    // happens.
    loadJob = job
}

/*
 * Runs the app's home screen: a top navigation bar, a hero area and a vertical list of rails (rows
 * of media cards) fed to RailsAdapter, in three modes (dashboard, movies, series). Content comes
 * from HomeMemoryCache rows or a background load as HomeSnapshot objects. showSnapshot turns one
 * into the visible rails (Top 10, continue watching, favorites, recommendations, catalog rails),
 * filters them through ContentGuard, and updates the adapter only when their signature changed.
 * Async work runs in homeScope, whose children are cancelled on pause, and results are published
 * only while ownsHome() holds. onResume binds the profile scope and either repaints cached rails
 * or calls load().
 */
package com.brabevex.player

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import coil.load
import com.brabevex.player.databinding.ActivityHomeBinding
import com.brabevex.player.ui.FocusEffects
import com.brabevex.player.ui.RailFocusLayoutManager
import com.brabevex.player.ui.ResponsiveUi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mode, scope and ownership state below is owned by the main thread; coroutines launched in
 * homeScope run on Dispatchers.Main, so they read and write these fields without locking.
 */
class HomeActivity : LocalizedActivity() {
    internal lateinit var binding: ActivityHomeBinding
    /**
     * The adapter's backing list, shared by reference: showSnapshot replaces its contents in place
     * and then notifies the adapter, and open() only accepts items that are still listed here.
     */
    internal val rails = mutableListOf<Rail>()
    /**
     * Saved playback entries keyed by progressKey, written while continueWatchingRail builds its
     * cards.
     */
    internal val continueProgress = hashMapOf<String, SavedProgress>()
    /**
     * scope holds the bound scope string (boundScope), and reusableSnapshot compares it against
     * boundScope together with the mode.
     */
    internal data class VisibleSnapshot(val scope: String, val mode: String, val snapshot: HomeSnapshot)
    internal lateinit var adapter: RailsAdapter
    /**
     * Live channels for the "live now" rail. They are set only by loadDashboardChannels when the
     * session still matches, and cleared in onResume when the profile scope changes.
     */
    internal var dashboardLiveItems: List<MediaItemX> = emptyList()
    // Movie/series snapshots behind the current dashboard; the personal
    // recommendation rail is rebuilt when they change.
    private var dashboardMovies: HomeSnapshot? = null
    private var dashboardSeries: HomeSnapshot? = null
    /**
     * Cached movie and series rows obtained from HomeMemoryCache.prepareFor for the bound scope;
     * rows.key, fresh() and stamp decide whether load() and onResume can repaint without fetching.
     */
    internal var rows: HomeMemoryCache.Rows = HomeMemoryCache.Rows("")
    /**
     * The snapshot last shown, tagged with scope and mode; it is the fallback for reusableSnapshot
     * when rows don't match, and it is what updateRecommendations repaints.
     */
    internal var visibleSnapshot: VisibleSnapshot? = null
    /**
     * Scope name from currentScope(), assigned in onResume. It is the cache key for loads, sagas
     * and genres, and a job that captured an older value will not publish.
     */
    internal var boundScope: String = ""
    /**
     * The running content load. load() returns early while it is active, so at most one load runs;
     * forced refreshes cancel it first.
     */
    internal var loadJob: Job? = null
    /**
     * A SupervisorJob parented to the lifecycle job: a failing child does not cancel its siblings,
     * destroying the activity cancels everything, and onPause cancels only the children so the
     * scope stays usable after resume.
     */
    internal val homeJobs: CompletableJob by lazy { SupervisorJob(lifecycleScope.coroutineContext[Job]) }
    /**
     * Main-thread scope for all Home work that must stop on pause; weather and update checks use
     * lifecycleScope instead.
     */
    internal val homeScope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main + homeJobs) }
    private var previewJob: Job? = null
    /**
     * "KIND:id" of the item whose preview was requested; schedulePreview skips an item whose key
     * equals it, and showSnapshot clears it when the remembered preview no longer applies.
     */
    internal var previewKey: String = ""
    /**
     * Display titles keyed by "KIND:id"; shownTitle prefers them over the cleaned provider name.
     */
    internal val tmdbTitles = hashMapOf<String, String>()
    private var backdropJob: Job? = null
    private var backdropRotation: Job? = null
    /**
     * Position in backdropUrls of the scene last rotated in; it wraps modulo the pool size.
     */
    internal var backdropIndex = 0
    internal val backdropUrls = mutableListOf<String>()
    /**
     * True when homeBackdrop is the visible layer and homeBackdrop2 the hidden one;
     * crossfadeBackdrop flips it after each successful fade and showBackdrop resets it.
     */
    internal var backdropFrontIsFirst = true
    internal var contentMode = MODE_HOME
    internal val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Profile data scope captured on the first resume. A different ticket on a later resume
     * recreates the activity, and ownsHome() requires this ticket to still be current.
     */
    private var ticket: ProfileDataScope.Ticket? = null
    /**
     * True from onResume (once a session is restored) until onPause; background results check it
     * through ownsHome().
     */
    private var foreground = false
    /**
     * Prevents onResume from launching the login screen again on every resume while no session
     * exists; cleared once a session is restored.
     */
    private var loginRequested = false
    /**
     * Prevents stacking profile pickers across resumes; onPause and a resume that no longer needs
     * the picker reset it.
     */
    private var pickerRequested = false
    /**
     * When true, onResume may repaint cached rails instead of calling load(); onPause and scope
     * changes clear it so the next resume loads.
     */
    private var contentLoaded = false
    internal var startupDialog: AlertDialog? = null
    private var kenBurnsAnim: ValueAnimator? = null
    private var loadingPulse: ObjectAnimator? = null
    private var posterJob: Job? = null
    /**
     * When set, the empty-state button opens login (behind the kid PIN when kids mode is active)
     * instead of retrying the load.
     */
    internal var emptyGoesToLogin = false
    /**
     * Weather and the update check start once per activity instance, on the first resume that gets
     * past the profile picker.
     */
    private var secondaryStarted = false
    /**
     * Identity of the dashboard snapshots the current recommendation rail was built from;
     * updateRecommendations compares with === and rebuilds only when either changed.
     */
    private var recMovies: HomeSnapshot? = null
    private var recSeries: HomeSnapshot? = null
    private var recJob: Job? = null
    /**
     * Bumped for every recommendation launch and on pause; a job publishes only if its captured
     * version is still current.
     */
    internal var recVersion = 0
    /**
     * Personal recommendation rail, inserted after favorites on the dashboard; null until a job
     * publishes one.
     */
    internal var personalRow: Rail? = null
    /**
     * Limits the HomeDiscover load to one attempt per resume cycle; onPause resets it.
     */
    private var discoverAttempted = false
    // Last preview selection, as (mode, item, extras); re-applied whenever the
    // rails are rebuilt while the item is still listed in that mode.
    internal var lastPreview: Triple<String, MediaItemX, TmdbExtras?>? = null
    // Signature of the rails currently held by the adapter.
    private var lastRailsSignature: String = ""
    /**
     * Set by any key or touch. Once true, the automatic last-channel start is abandoned.
     */
    internal var interruptedByUser = false
    /**
     * elapsedRealtime of the first back press at the dashboard, used for the double-press exit
     * window.
     */
    internal var lastBackPressedAt = 0L

    /**
     * Catches uncaught failures of the load job. Only an owning Home shows the retry message;
     * tapping the empty view then calls load() again.
     */
    private val loadErrorHandler = CoroutineExceptionHandler { _, _ ->
        if (ownsHome()) {
            hideSyncOverlay()
            binding.empty.setText(R.string.load_failed_retry)
            binding.empty.visibility = View.VISIBLE
        }
    }

    /**
     * Key for continueProgress, e.g. MOVIE and "42" give "MOVIE:42".
     */
    internal fun progressKey(kind: MediaKind, id: String): String = kind.name + ":" + id

    /**
     * True only while this activity is in the foreground and the ticket it bound is still the
     * current profile scope. Every async publisher checks it before touching the UI or state.
     */
    internal fun ownsHome(): Boolean =
        foreground && ticket?.let { ProfileDataScope.isCurrent(this, it) } == true

    /**
     * Per-profile preference name for "home"; this string becomes boundScope and the cache key.
     */
    private fun currentScope(): String = ProfileDataScope.personalPrefsName(this, "home")

    /** False when the system animator scale is 0; true if the setting cannot be read. */
    internal fun animationsEnabled(): Boolean =
        runCatching { Settings.Global.getFloat(contentResolver, "animator_duration_scale", 1f) > 0f }
            .getOrDefault(true)

    /**
     * Sets up views, back handling, the adapter and all listeners. No content is loaded here; that
     * starts in onResume once the session and profile are known.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ResponsiveUi.compactTopBar(this, binding.topNavigation, listOf(
            binding.navCatalog, binding.navLive, binding.navGuide, binding.navMultiview,
            binding.navMovies, binding.navSeries, binding.navFav, binding.navSettings, binding.navSearch,
        ))
        // Outside the dashboard, Back returns to the dashboard. On the dashboard, a second press
        // within 2400 ms exits the whole task. Example: presses at 10 000 ms and 12 000 ms are
        // 2000 ms apart, so the app exits; a press at 13 000 ms instead starts a new window and
        // shows the toast again.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (contentMode != MODE_HOME) {
                    openHomeMode(MODE_HOME)
                    return
                }
                val now = SystemClock.elapsedRealtime()
                if (now - lastBackPressedAt <= 2400) {
                    finishAffinity()
                    return
                }
                lastBackPressedAt = now
                Toast.makeText(this@HomeActivity, R.string.back_again_to_exit, Toast.LENGTH_SHORT).show()
                // After the "press again" toast, focus moves to the Home tab so the next Back is
                // not taken by a focused card.
                binding.navCatalog.requestFocus()
            }
        })
        // The launching intent may ask for movies or series; anything missing falls back to the
        // dashboard.
        contentMode = intent.getStringExtra(CONTENT_MODE) ?: MODE_HOME
        // The empty-state text doubles as a Retry button, so it must be reachable with the D-pad.
        binding.empty.isFocusable = true
        binding.empty.isClickable = true
        // Tapping hides the message, then either goes to login or retries load(), which shows the
        // sync overlay again if there is nothing to repaint.
        binding.empty.setOnClickListener {
            binding.empty.visibility = View.GONE
            if (emptyGoesToLogin) {
                emptyGoesToLogin = false
                val openLogin = {
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
                // Leaving via Retry must honor the kid lock.
                if (KidsMode.isActive(this)) {
                    KidsMode.askPin(this, R.string.kids_exit, KidsMode.lockedProfile(this)) { openLogin() }
                } else openLogin()
            } else load()
        }
        // The adapter gets the open handler, the "see all" handler, the action for leaving the
        // first rail upwards, the continue-watching progress lookup and the preview scheduler for
        // focused cards.
        adapter = RailsAdapter(
            rails,
            ::open,
            ::openSeeAll,
            HomeActivityFocusTopTabAction(this),
            HomeActivityContinueProgressLookup(this),
            ::schedulePreview,
        )
        // RailFocusLayoutManager handles focus movement between rails.
        binding.rails.layoutManager = RailFocusLayoutManager(this)
        binding.rails.adapter = adapter
        // Rebuilt rails must not pull focus back by themselves.
        binding.rails.setPreserveFocusAfterLayout(false)

        // On the dashboard the Home tab scrolls back to the top; in another mode it switches back
        // to the dashboard without starting a new activity.
        binding.navCatalog.setOnClickListener {
            if (contentMode == MODE_HOME) binding.rails.smoothScrollToPosition(0) else openHomeMode(MODE_HOME)
        }
        binding.navGuide.setOnClickListener { startActivity(ChannelsActivity.guideIntent(this)) }
        binding.navLive.setOnClickListener { startActivity(Intent(this, ChannelsActivity::class.java)) }
        binding.navMultiview.visibility = View.VISIBLE
        binding.navMultiview.setOnClickListener { startActivity(Intent(this, MultiviewActivity::class.java)) }
        binding.navMovies.setOnClickListener { openCatalog(MODE_MOVIES) }
        binding.navSeries.setOnClickListener { openCatalog(MODE_SERIES) }
        // Search and favorites open CatalogActivity with the modes "search" and "favorites".
        binding.navSearch.setOnClickListener { openCatalog("search") }
        binding.navFav.setOnClickListener { openCatalog("favorites") }
        binding.navSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.navRefresh.setOnClickListener { refreshContentFromBar() }
        // The profile chip forwards to the avatar, so both open the profile picker with
        // switchProfile set.
        binding.navProfile.setOnClickListener { binding.navAvatar.performClick() }
        binding.navAvatar.setOnClickListener { startActivity(Intent(this, ProfilePickerActivity::class.java).putExtra("switchProfile", true)) }

        // DOWN from the top bar lands on the hero's first visible button, else
        // on the first rail.
        val topDown = View.OnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                when {
                    binding.heroPlay.visibility == View.VISIBLE -> binding.heroPlay.requestFocus()
                    binding.heroInfo.visibility == View.VISIBLE -> binding.heroInfo.requestFocus()
                    else -> adapter.focusFirstRail()
                }
                true
            } else false
        }
        listOf(
            binding.navCatalog, binding.navLive, binding.navGuide, binding.navMultiview,
            binding.navMovies, binding.navSeries, binding.navFav, binding.navSearch,
            binding.navRefresh, binding.navProfile,
            binding.navSettings, binding.navAvatar, binding.navLogout,
        ).forEach { it.setOnKeyListener(topDown) }
        // Marks the tab of the initial mode as selected before any content arrives.
        updateTopNavigation()

        // The avatar is left out of this list because it gets its own larger scale below.
        listOf(
            binding.navCatalog, binding.navLive, binding.navGuide, binding.navMultiview,
            binding.navMovies, binding.navSeries, binding.navFav, binding.navSettings,
            binding.navSearch, binding.navRefresh, binding.navProfile, binding.navLogout,
        ).forEach { FocusEffects.apply(it, 1.03f) }
        // The avatar gets a larger focus scale than the other top-bar controls.
        FocusEffects.apply(binding.navAvatar, 1.12f)
        // With a restorable session the splash is skipped; otherwise playSplash shows it at most
        // once per process and only when system animations are on.
        if (Session.restore(this)) binding.splashOverlay.visibility = View.GONE else playSplash()
        FocusEffects.apply(binding.heroPlay, 1.03f)
        FocusEffects.apply(binding.heroInfo, 1.03f)
        // DPAD_UP from either hero button returns to the current top tab.
        val heroUp = View.OnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                focusCurrentTopTab()
                true
            } else false
        }
        binding.heroPlay.setOnKeyListener(heroUp)
        binding.heroInfo.setOnKeyListener(heroUp)

        // Logout asks for confirmation, then clears the session and replaces Home with the login
        // screen.
        binding.navLogout.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.logout_confirm)
                .setPositiveButton(R.string.yes) { _, _ ->
                    Session.clear(this)
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
                .setNegativeButton(R.string.no, null)
                .show()
        }

        // Kids mode adjusts the top bar after every control has been wired.
        KidsMode.decorateTopBar(this)
    }

    /**
     * setIntent makes later reads of FORCE_REFRESH and CONTENT_MODE in load() and startLastChannel
     * see the new intent. A Home in the background only records the mode and clears contentLoaded;
     * onResume then performs the load.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (!ownsHome()) {
            contentMode = intent.getStringExtra(CONTENT_MODE) ?: MODE_HOME
            updateTopNavigation()
            // onResume reloads once this Home owns the profile scope again.
            contentLoaded = false
            return
        }
        val mode = intent.getStringExtra(CONTENT_MODE) ?: MODE_HOME
        // A forced refresh cancels the running load first, because load() returns early while
        // loadJob is active.
        if (intent.getBooleanExtra(FORCE_REFRESH, false)) {
            loadJob?.cancel()
            contentMode = mode
            updateTopNavigation()
            load()
        } else {
            openHomeMode(mode)
        }
    }

    /**
     * Any interaction counts, so a user who starts navigating before the last channel resumes
     * keeps control of the screen.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        interruptedByUser = true
    }

    // The last channel may only start while this Home is still the visible,
    // untouched dashboard of the same profile and server.
    internal fun eligible(profileId: String, server: String): Boolean =
        ownsHome() && !isFinishing && !isDestroyed && !interruptedByUser &&
            contentMode == MODE_HOME &&
            Session.profileId == profileId &&
            Session.server == server &&
            !ProfilePickerActivity.needed(this)

    /**
     * Resumes the last channel. Home43Startup.claim receives whether this is a non-forced
     * dashboard start and returns null when there is nothing to resume. The profile and server are
     * captured now and compared again inside the coroutine.
     */
    private fun startLastChannel() {
        val channel = Home43Startup.claim(
            this,
            contentMode == MODE_HOME && !intent.getBooleanExtra(FORCE_REFRESH, false),
        ) ?: return
        val profileId = Session.profileId
        val server = Session.server

        // The launch on Dispatchers.Main runs on a later main-loop turn, so eligibility is checked
        // there rather than at call time.
        homeScope.launch {
            if (!eligible(profileId, server)) return@launch
            launchLastChannel(this@HomeActivity, server, channel, profileId)
        }
    }

    /** Loads the live channels shown in the dashboard's "live now" rail. */
    internal suspend fun loadDashboardChannels(profileId: String) {
        val server = Session.server
        val channels = withContext(Dispatchers.IO) {
            loadDashboardChannelsItems(this@HomeActivity, profileId, server)
        }
        if (ownsHome() && Session.profileId == profileId && Session.server == server) {
            dashboardLiveItems = channels
        }
    }

    /**
     * Entry point for loading content. It checks ownership and session, starts the last channel,
     * then either repaints fresh cached rows without loading, shows stale rails and loads
     * underneath, or shows the sync overlay and loads from scratch.
     */
    internal fun load() {
        if (!ownsHome() || loadJob?.isActive == true) return
        // Blank in-memory credentials get one restore attempt; if that fails the load stops and
        // only a diagnostic event is logged.
        if (Session.server.isBlank() || Session.user.isBlank()) {
            if (!Session.restore(this)) {
                Diag.event("load_sin_sesion")
                return
            }
        }
        // When a preferred cached server exists for the active profile, it is stored on the
        // profile before the load reads it.
        val profile = ServiceProfiles.active(this)
        profile?.let { active ->
            ServerConfig.preferredCachedServer(this, active)?.let { ServiceProfiles.updateServer(this, active.id, it) }
        }
        binding.loading.visibility = View.GONE
        val profileId = Session.profileId
        // Called before any rails exist, so a resumed channel can start while the catalog is still
        // loading.
        startLastChannel()
        val force = intent.getBooleanExtra(FORCE_REFRESH, false)
        if (force) HomeMemoryCache.clear()
        // Captured so the content is stored under the scope that was bound when the load began,
        // even if boundScope changes during the load.
        val scope = boundScope
        // Also points rows at the cache for this scope, which reusableSnapshot and snapshotForMode
        // read.
        rows = HomeMemoryCache.prepareFor(scope)
        val snapshot = reusableSnapshot()
        // Fresh cached rows for both kinds: repaint without a new load.
        if (snapshot != null && !force && rows.fresh() && rows.movies != null && rows.series != null) {
            // Only the dashboard shows live channels; when they are missing they are fetched in
            // the background, and the current paint goes ahead without them.
            if (contentMode == MODE_HOME && dashboardLiveItems.isEmpty()) {
                homeScope.launch { loadDashboardChannels(profileId) }
            }
            hideSyncOverlay()
            showSnapshot(snapshot)
            fillMissingPosters()
            return
        }
        // Rails available: show them and refresh underneath instead of the overlay.
        if (snapshot != null && !force) {
            hideSyncOverlay()
            showSnapshot(snapshot)
        } else {
            // Nothing to show, or a forced reload: the opaque overlay starts at 5% with the
            // "connecting" message.
            binding.syncOverlay.alpha = 1f
            binding.syncOverlay.visibility = View.VISIBLE
            updateSync(5, R.string.sync_connecting)
        }
        // beginLoad is paired with endLoad through invokeOnCompletion, which runs whether the job
        // completes, fails or is cancelled.
        HomeMemoryCache.beginLoad()
        loadJob = homeScope.launch(loadErrorHandler) {
            load(profileId, force, profile, scope)
        }.apply { invokeOnCompletion { HomeMemoryCache.endLoad() } }
    }

    /** "Refresh" in the top bar: drop the cached rows and reload the content. */
    private fun refreshContentFromBar() {
        Toast.makeText(this, R.string.refreshing, Toast.LENGTH_SHORT).show()
        loadJob?.cancel()
        HomeMemoryCache.clear()
        homeScope.launch { refreshFromBar() }
    }

    /**
     * Returns fresh rows only after the alternative server still matches the
     * captured profile/session.
     */
    internal suspend fun recoverFromUnavailableServer(
        currentServer: String,
        user: String,
        pass: String,
        profileId: String,
    ): HomeCacheBundle? {
        if (PanelGuard.isBlocked(currentServer)) return null
        if (!ServerConfig.activeUnavailable(currentServer, user, pass)) return null
        val profile = ServiceProfiles.all(this).firstOrNull { it.id == profileId } ?: return null
        var outcome: HomeCatalogPayload? = null
        val alternative = ServerConfig.findVerifiedAlternative(
            this,
            user,
            pass,
            profile.serviceType,
            currentServer,
        ) { server ->
            outcome = runCatching {
                Ref.ObjectRef<HomeCatalogPayload?>().takeIf { loadAlternativeCatalog(this@HomeActivity, server, profileId, user, pass, it) }?.element
            }.getOrNull()
            outcome != null
        } ?: return null
        val payload = outcome ?: return null
        // The searches above suspend, so ownership and the profile are checked again before
        // anything is persisted.
        if (!ownsHome() || Session.profileId != profileId) return null
        if (!ServiceProfiles.updateServer(this, profileId, alternative)) return null
        val kids = FamilyProfiles.active(this).kids
        // Kids profiles skip trending data entirely, so their snapshots never get a trending rail.
        val trending = if (kids) emptyList()
        else withContext(Dispatchers.IO) { trendingFetch() }
        // Movies are built first and then series, one after the other, both off the main thread.
        val materialized = withContext(Dispatchers.Default) {
            buildMoviesSnapshot(payload, trending)
        } to withContext(Dispatchers.Default) {
            buildSeriesSnapshot(payload, trending)
        }
        val bundle = HomeCacheBundle(materialized.first, materialized.second)
        // The new snapshots are written to the cache on IO before the profile is marked as synced.
        withContext(Dispatchers.IO) {
            saveRecoveredHome(this@HomeActivity, profileId, materialized.first, materialized.second)
        }
        ServiceProfiles.markSynced(this, profileId)
        return bundle
    }

    // Off-main construction: indexing/joining a large catalog here keeps the UI
    // thread free during the pass.
    internal suspend fun buildSnapshot(
        content: List<MediaItemX>,
        cats: List<Category>,
        trend: List<Trend>,
        series: Boolean,
    ): HomeSnapshot {
        // The content guard is read on the main thread, where ContentGuard.current is called
        // elsewhere in this class.
        val guard = withContext(Dispatchers.Main.immediate) {
            ContentGuard.current(this@HomeActivity)
        }
        var categories = cats
        val blocked = hashSetOf<String>()
        // Blocked ids combine adult-named categories (only when parental control is on) with the
        // categories the user hid for this kind.
        if (ParentalControl.isEnabled(this))
            categories.filter { ParentalControl.isAdultName(it.name) }.forEach { blocked += it.id }
        blocked += CategoryPrefs.hiddenIds(this, if (series) "series" else "movie")
        if (blocked.isNotEmpty()) categories = categories.filter { it.id !in blocked }
        val rails = mutableListOf<Rail>()

        // Index only provider titles whose key matches a TMDB trending title.
        val seriesTrends = trend.filter { it.isSeries == series }
        // Each trend adds up to two keys, from its title and its original title; blank keys are
        // dropped.
        val trendingKeys = seriesTrends.asSequence().flatMap {
            sequenceOf(
                Tmdb.titleKey(it.title).takeIf(String::isNotBlank),
                Tmdb.titleKey(it.originalTitle).takeIf(String::isNotBlank),
            )
        }.filterNotNullTo(HashSet(seriesTrends.size * 2))
        val trendingLocal = HashMap<String, MediaItemX>(trendingKeys.size)
        // Once every trending key has a match, the loop stops computing title keys for the
        // remaining items.
        val targetLocal = trendingKeys.size

        // One pass over the catalog fills every category bucket with a bounded
        // sample, plus exact per-category counts for "see all".
        val sampleSize = if (PerformanceProfile.isLowResource()) 10 else 16
        val byCategory = LinkedHashMap<String, MutableList<MediaItemX>>()
        val categoryCounts = hashMapOf<String, Int>()
        var featured: MediaItemX? = null
        var fallbackFeatured: MediaItemX? = null

        for ((index, x) in content.withIndex()) {
            // Checks for cancellation every 256 items, so a cancelled load stops in the middle of
            // a long catalog.
            if (index % 256 == 0) coroutineContext.ensureActive()
            // Items in blocked categories or refused by the guard are not counted or sampled at
            // all.
            if (x.categoryId in blocked || !guard.allows(x)) continue
            // The first item with art becomes the fallback hero, and the first item with both art
            // and a plot becomes the featured hero; scanning for a hero stops once one is
            // featured. Example: A has art but no plot and B has both, so A is the fallback and B
            // is featured.
            if (featured == null && x.art.isNotBlank()) {
                if (fallbackFeatured == null) fallbackFeatured = x
                // Prefer an item that also has a plot as the hero.
                if (featured == null && x.plot.isNotBlank()) featured = x
            }
            if (trendingLocal.size < targetLocal) {
                val key = Tmdb.titleKey(x.name)
                // The first catalog item with a given key wins; later duplicates are ignored.
                if (key in trendingKeys && key !in trendingLocal) trendingLocal[key] = x
            }
            // Counts include every allowed item, but buckets stop at sampleSize. Example: 40 items
            // in one category on a low-resource device give a 10-card rail with total 40 for "see
            // all".
            categoryCounts[x.categoryId] = (categoryCounts[x.categoryId] ?: 0) + 1
            val bucket = byCategory.getOrPut(x.categoryId) { ArrayList(sampleSize) }
            if (bucket.size < sampleSize) bucket += x
        }
        // Trending rail order follows the trend list, not the catalog. Each trend is matched by
        // title key, then by original title key. Non-blank trend fields replace the local ones, a
        // "0.0" rating is ignored, and the backdrop always comes from the trend.
        val trendingMatches = buildList {
            for (trend in seriesTrends) {
                val local = trendingLocal[Tmdb.titleKey(trend.title)]
                    ?: trendingLocal[Tmdb.titleKey(trend.originalTitle)]
                    ?: continue
                add(
                    local.copy(
                        name = trend.title,
                        image = trend.poster.ifBlank { local.image },
                        rating = trend.rating.takeUnless { it == "0.0" } ?: local.rating,
                        plot = trend.overview.ifBlank { local.plot },
                        year = trend.year.ifBlank { local.year },
                        backdrop = trend.backdrop,
                    ),
                )
            }
        }
        if (trendingMatches.isNotEmpty()) rails += Rail(getString(R.string.rail_trending), trendingMatches)
        // Provider category order defines the rows after the trending rail.
        categories.distinctBy { it.id }.mapNotNullTo(rails) { category ->
            val items = byCategory[category.id].orEmpty()
            items.takeIf { it.isNotEmpty() }?.let {
                Rail(category.name, it, category.id, total = categoryCounts[category.id] ?: it.size)
            }
        }

        // Items whose category is not in the provider's category list get a
        // generic movies/series row per category id.
        val knownCategories = categories.mapTo(HashSet()) { it.id }
        byCategory.filterKeys { it !in knownCategories }.mapNotNullTo(rails) { (categoryId, items) ->
            items.takeIf { it.isNotEmpty() }?.let {
                Rail(
                    if (series) getString(R.string.rail_series) else getString(R.string.rail_movies),
                    it,
                    categoryId,
                    categoryCounts[categoryId] ?: it.size,
                )
            }
        }
        // Trending is found by its title, so the hero is the first trending item with a backdrop,
        // then the first trending item, then featured, then the fallback.
        val trendingRailItems = rails.firstOrNull { it.title == getString(R.string.rail_trending) }
            ?.items.orEmpty()
        val hero = trendingRailItems.firstOrNull { it.backdrop.isNotBlank() }
            ?: trendingRailItems.firstOrNull()
            ?: featured ?: fallbackFeatured
        return HomeSnapshot(rails, hero)
    }

    /** The toggle re-applies a pre-fetched movie/series snapshot — no fetch, no await. */
    internal fun snapshotForMode(
        movies: HomeSnapshot? = rows.movies,
        series: HomeSnapshot? = rows.series,
        mode: String = contentMode,
    ): HomeSnapshot? {
        // Movies and series return their prepared snapshot unchanged; only the dashboard is built
        // on demand.
        return when (mode) {
            MODE_SERIES -> series
            MODE_MOVIES -> movies
            else -> dashboardSnapshot(movies, series)
        }
    }

    /**
     * Builds the dashboard from both kinds. It also records its inputs as dashboardMovies and
     * dashboardSeries for updateRecommendations. It returns null only when there are no movies, no
     * series and no live channels.
     */
    private fun dashboardSnapshot(movies: HomeSnapshot?, series: HomeSnapshot?): HomeSnapshot? {
        dashboardMovies = movies
        dashboardSeries = series
        if (movies == null && series == null && dashboardLiveItems.isEmpty()) return null
        val rails = mutableListOf<Rail>()
        if (dashboardLiveItems.isNotEmpty()) {
            rails += Rail(getString(R.string.home_live_now), dashboardLiveItems)
        }
        // Kids mode: the catalog's own rails only, without the trending and
        // "because you watched" rows.
        if (KidsMode.isActive(this)) {
            val trendingTitle = getString(R.string.rail_trending)
            movies?.rails?.filterTo(rails) { it.title != trendingTitle && it.categoryId != BECAUSE_ID }
            series?.rails?.filterTo(rails) { it.title != trendingTitle && it.categoryId != BECAUSE_ID }
            return HomeSnapshot(rails, null)
        }
        // Top 10 built from the movie trending rail.
        val top10 = movies?.rails?.firstOrNull { it.title == getString(R.string.rail_trending) }
            ?.let { top10(it, series = false) }
        top10?.let { rails += it }

        // Items of the first rail that is neither trending nor "because you watched".
        fun recent(snapshot: HomeSnapshot?): List<MediaItemX> {
            val trendingTitle = getString(R.string.rail_trending)
            return snapshot?.rails
                ?.firstOrNull { it.title != trendingTitle && it.categoryId != BECAUSE_ID }
                ?.items ?: emptyList()
        }

        recent(movies).takeIf { it.isNotEmpty() }?.let {
            rails += Rail(getString(R.string.home_recent_movies), it)
        }
        recent(series).takeIf { it.isNotEmpty() }?.let {
            rails += Rail(getString(R.string.home_recent_series), it)
        }
        // Sagas, then genres; each is skipped when empty.
        HomeDiscover.sagas(boundScope).takeIf { it.isNotEmpty() }?.let { rails += Rail(getString(R.string.rail_sagas), it, "__sagas") }
        HomeDiscover.genres(boundScope).takeIf { it.isNotEmpty() }?.let { rails += Rail(getString(R.string.rail_genres), it, "__genres") }
        // The movie hero comes first; series is used only when movies have none.
        val hero = movies?.featured ?: series?.featured
        return HomeSnapshot(rails, hero)
    }

    /** Identity of the visible rails, used to skip redundant adapter refreshes. */
    private fun railsSignature(rails: List<Rail>): String = buildString {
        rails.forEach { rail ->
            append(rail.title).append('|').append(rail.categoryId).append('|').append(rail.items.size).append('|')
            rail.items.forEach { append(it.kind).append(':').append(it.id).append('|') }
            append('\n')
        }
        append("mode=").append(contentMode)
    }

    /** Reuse the prepared rails only for the exact profile scope and mode. */
    internal fun reusableSnapshot(mode: String = contentMode): HomeSnapshot? {
        if (rows.key == boundScope && (rows.movies != null || rows.series != null)) {
            return snapshotForMode(mode = mode)
        }
        return visibleSnapshot?.takeIf { it.scope == boundScope && it.mode == mode }?.snapshot
    }

    /**
     * Assembles and shows the visible rails. On the dashboard the order is continue movies,
     * continue series, favorites, the personal rail, then the snapshot's rails. In movies or
     * series the order is Top 10, continue watching, favorites, then the snapshot's rails. It also
     * picks what the hero shows.
     */
    internal fun showSnapshot(snapshot: HomeSnapshot) {
        if (!ownsHome()) return
        // Recorded before filtering, so reuse and the recommendation repaint start from the
        // unfiltered snapshot.
        visibleSnapshot = VisibleSnapshot(boundScope, contentMode, snapshot)
        val visible = mutableListOf<Rail>()
        // Movies/Series show their trending rail as a Top 10; the raw trending
        // rail itself is never listed.
        val trendingTitle = getString(R.string.rail_trending)
        if (contentMode != MODE_HOME) {
            snapshot.rails.firstOrNull { it.title == trendingTitle }
                ?.let { visible += top10(it, contentMode == MODE_SERIES) }
        }
        if (contentMode == MODE_HOME) {
            continueWatchingRail(MediaKind.MOVIE)?.let(visible::add)
            continueWatchingRail(MediaKind.SERIES)?.let(visible::add)
        } else {
            continueWatchingRail()?.let { visible += it }
        }
        favoritesRail(snapshot)?.let { visible += it }
        if (contentMode == MODE_HOME) {
            // May start a job that calls showSnapshot again once the personal rail is ready. That
            // second call does not relaunch, because the dashboard inputs are unchanged.
            updateRecommendations()
            personalRow?.let { visible += it }
        }
        visible += snapshot.rails.filterNot { it.title == trendingTitle }
        // Filtering happens before the signature, so the adapter never sees items the guard
        // refuses.
        guardRails(visible)
        val profileId = Session.profileId
        // Discover content is requested at most once per resume cycle, on the dashboard only,
        // never in kids mode, and only when HomeDiscover reports that it needs a load.
        if (contentMode == MODE_HOME && !KidsMode.isActive(this) && !discoverAttempted && HomeDiscover.needsLoad(this, boundScope)) {
            discoverAttempted = true
            homeScope.launch { showSnapshotIfUnchanged(this, profileId) }
        }

        // Signature covers every item, not just titles/counts. Identical rails
        // are only rebound; changed rails replace the adapter content.
        val signature = railsSignature(visible)
        if (signature == lastRailsSignature && adapter.itemCount > 0) {
            adapter.notifyItemRangeChanged(0, adapter.itemCount)
        } else {
            lastRailsSignature = signature
            this.rails.clear()
            this.rails.addAll(visible)
            adapter.notifyDataSetChanged()
        }
        // An empty list is logged and shows the retry message through the empty view.
        if (this.rails.isEmpty()) {
            Diag.event("home_empty", "mode=$contentMode")
            binding.empty.setText(R.string.load_failed_retry)
        }
        binding.empty.visibility = if (this.rails.isEmpty()) View.VISIBLE else View.GONE
        val filter = ContentGuard.current(this)

        // The snapshot's hero must pass the guard. For kids-only profiles, a refused hero is
        // replaced by the first card of the first category rail.
        var featured = snapshot.featured?.takeIf(filter::allows)
        if (featured == null && filter.kidsOnly) {
            featured = this.rails.firstOrNull { it.categoryId.isNotBlank() }?.items?.firstOrNull()
        }
        // Re-apply a preview selection when the rails come back from a reload,
        // but only if it is still listed after ContentGuard's filtering above.
        val reapplied = lastPreview?.takeIf { (mode, item, _) ->
            mode == contentMode &&
                this.rails.any { rail -> rail.items.any { it.kind == item.kind && it.id == item.id } }
        }
        // A preview that no longer fits is forgotten completely, and its pending job is cancelled
        // so it cannot render later.
        if (reapplied == null && lastPreview != null) {
            lastPreview = null
            previewKey = ""
            previewJob?.cancel()
        }
        // Hero priority: the re-applied preview, then the generic dashboard hero, then the
        // featured item, otherwise the hero box is hidden.
        if (reapplied != null) renderPreview(reapplied.second, reapplied.third)
        else if (contentMode == MODE_HOME) showDashboardHero()
        else featured?.let(::showHero) ?: run {
            binding.heroBox.visibility = View.GONE
        }
    }

    /** Apply ContentGuard once to every rail source; adapter filtering is too late. */
    private fun guardRails(rails: MutableList<Rail>) {
        val guard = ContentGuard.current(this)
        // An inactive guard leaves the rails untouched.
        if (!guard.active) return
        val fallback = buildMap<String, String> {
            listOfNotNull(rows.movies, rows.series).flatMap { it.rails }.forEach { rail ->
                rail.items.forEach { item ->
                    if (item.categoryId.isNotBlank() && !item.categoryId.startsWith("__")) {
                        putIfAbsent(item.kind.name + ":" + item.id, item.categoryId)
                    }
                }
            }
        }
        val adultCategoryIds = if (guard.parental) {
            buildSet<String> {
                listOfNotNull(rows.movies, rows.series).flatMap { it.rails }.forEach { rail ->
                    if (rail.categoryId.isNotBlank() && ParentalControl.isAdultName(rail.title)) add(rail.categoryId)
                }
            }
        } else emptySet()
        val iterator = rails.listIterator()
        while (iterator.hasNext()) {
            val rail = iterator.next()
            // A category rail goes when its id is blocked, or in parental mode
            // when its title names adult content.
            if (rail.categoryId.isNotBlank() &&
                (rail.categoryId in adultCategoryIds || guard.parental && ParentalControl.isAdultName(rail.title))
            ) {
                iterator.remove()
                continue
            }
            val items = rail.items.filter { item ->
                val categoryId = when {
                    // Continue-episode cards are judged by their series' category, found through
                    // the "SERIES:" key plus the series id stored in the category id.
                    item.categoryId.startsWith("__continue_episode:") ->
                        fallback["SERIES:" + item.categoryId.removePrefix("__continue_episode:")].orEmpty()
                    item.categoryId.isNotBlank() && !item.categoryId.startsWith("__") -> item.categoryId
                    else -> fallback[item.kind.name + ":" + item.id].orEmpty()
                }
                // An item is dropped when its resolved category is adult-named or when the guard
                // refuses its kind, category or name.
                categoryId !in adultCategoryIds && guard.allows(item.kind, categoryId, item.name)
            }
            when {
                // An empty rail is removed. A shrunken rail keeps a total reduced by the number
                // removed but never below the items left. Example: total 40, 10 items, 3 removed
                // gives max(37, 7) = 37.
                items.isEmpty() -> iterator.remove()
                items.size != rail.items.size -> iterator.set(
                    rail.copy(
                        items = items,
                        total = maxOf(rail.total - (rail.items.size - items.size), items.size),
                    ),
                )
            }
        }
    }

    /** Partially-watched items of one kind, capped; null when there are none. */
    private fun continueWatchingRail(
        kind: MediaKind = if (contentMode == MODE_SERIES) MediaKind.SERIES else MediaKind.MOVIE,
    ): Rail? {
        val cap = if (PerformanceProfile.isLowResource()) 8 else 12
        val items = PlaybackProgress.active(this, kind)
            .take(cap)
            .mapNotNull { saved ->
                val safeTitle = saved.title.takeIf(String::isNotBlank) ?: return@mapNotNull null
                continueProgress[progressKey(kind, saved.id)] = saved
                MediaItemX(
                    id = saved.id,
                    name = safeTitle,
                    image = saved.artwork,
                    categoryId = if (kind == MediaKind.SERIES) {
                        "__continue_episode:" + saved.seriesId
                    } else "",
                    kind = kind,
                    ext = saved.ext,
                )
            }
        // Only the dashboard, which shows both kinds, gives the series row its own title.
        val title = if (contentMode == MODE_HOME && kind == MediaKind.SERIES) {
            getString(R.string.home_continue_series)
        } else getString(R.string.rail_continue)
        return items.takeIf { it.isNotEmpty() }?.let { Rail(title, it) }
    }

    // Rebuilds the personal recommendation rail when the dashboard snapshots
    // change. Each launch gets a new version, so an older job can't publish.
    private fun updateRecommendations() {
        val movies = dashboardMovies
        val series = dashboardSeries
        if (movies === recMovies && series === recSeries) return
        recMovies = movies
        recSeries = series
        personalRow = null
        recJob?.cancel()
        val version = ++recVersion
        val scope = boundScope
        val request = CatalogRequest(applicationContext, Session.profileId)
        val server = Session.server
        recJob = homeScope.launch {
            // Publishes only if this is still the same Home, scope and launch, and repaints the
            // last visible dashboard snapshot.
            updateRecommendations(version, scope, movies, series, request, server)
        }
    }

    /** Favorites found in the snapshot's rails, capped; null when there are none. */
    private fun favoritesRail(snapshot: HomeSnapshot): Rail? {
        val favoriteIds = Favorites.ids(this)
        if (favoriteIds.isEmpty()) return null
        val items = snapshot.rails.asSequence()
            .flatMap { it.items.asSequence() }
            .distinctBy { it.kind.name + ":" + it.id }
            .filter { it.kind.name + ":" + it.id in favoriteIds }
            .take(if (PerformanceProfile.isLowResource()) 8 else 16)
            .toList().takeIf { it.isNotEmpty() } ?: return null
        return Rail(getString(R.string.rail_favorites), items)
    }

    /**
     * Maps the percentage to three stages: below 20 is stage 0, below 85 is stage 1, anything else
     * is stage 2. Example: 5% lights only the first dot and highlights the first step; 50% lights
     * two dots and highlights the second step.
     */
    internal fun updateSync(percent: Int, message: Int) {
        if (!::binding.isInitialized) return
        binding.syncProgress.progress = percent
        binding.syncPercent.text = "$percent%"
        binding.syncStatus.setText(message)
        val stage = when {
            percent < 20 -> 0
            percent < 85 -> 1
            else -> 2
        }
        listOf(binding.loadDot1, binding.loadDot2, binding.loadDot3).forEachIndexed { index, dot ->
            dot.setBackgroundResource(if (index <= stage) R.drawable.dot_on else R.drawable.dot_off)
        }
        listOf(binding.loadStep1, binding.loadStep2, binding.loadStep3).forEachIndexed { index, step ->
            step.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (index == stage) R.color.text_primary else R.color.text_secondary,
                ),
            )
        }
        // Started on every update but guarded inside, so only one pulse animator runs.
        startLoadingPulse()
    }

    /** Soft pulse on the loading glow while the sync overlay is shown. */
    private fun startLoadingPulse() {
        if (!::binding.isInitialized) return
        if (loadingPulse?.isRunning == true) return
        if (binding.syncOverlay.visibility != View.VISIBLE) return
        loadingPulse = ObjectAnimator.ofFloat(binding.loadingGlow, View.ALPHA, 0.45f, 1f).apply {
            duration = 1100
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    internal fun hideSyncOverlay() {
        stopLoadingPulse()
        binding.syncOverlay.visibility = View.GONE
    }

    internal fun stopLoadingPulse() {
        loadingPulse?.cancel()
        loadingPulse = null
    }

    /**
     * Each call cancels the previous poster job, so only the latest one runs.
     */
    internal fun fillMissingPosters() {
        posterJob?.cancel()
        posterJob = homeScope.launch { fillPosters() }
    }

    private fun openCatalog(mode: String) {
        startActivity(Intent(this, CatalogActivity::class.java).putExtra("mode", mode))
    }

    private fun openFullCatalog() {
        openCatalog(if (contentMode == MODE_SERIES) MODE_SERIES else MODE_MOVIES)
    }

    /** "See all" on a rail opens the full catalog scoped to that category. */
    internal fun openSeeAll(rail: Rail) {
        val mode = if (contentMode == MODE_SERIES) MODE_SERIES else MODE_MOVIES
        startActivity(
            Intent(this, CatalogActivity::class.java)
                .putExtra("mode", mode)
                .putExtra("category", rail.categoryId)
                .putExtra("categoryName", rail.title),
        )
    }

    /**
     * Same Home surface, different subject: reveal an already-built snapshot
     * for the mode when there is one; otherwise fall back to load().
     */
    private fun openHomeMode(mode: String) {
        if (contentMode == mode) {
            binding.rails.smoothScrollToPosition(0)
            return
        }
        val snapshot = reusableSnapshot(mode)
        if (snapshot != null) {
            contentMode = mode
            updateTopNavigation()
            showSnapshot(snapshot)
            binding.rails.scrollToPosition(0)
            // Focus is restored after the rails lay out, since focus was not preserved across the
            // rebuild.
            binding.rails.post { focusCurrentTopTab() }
        } else {
            contentMode = mode
            updateTopNavigation()
            if (Session.restore(this)) {
                contentLoaded = true
                load()
            }
            binding.rails.post { focusCurrentTopTab() }
        }
    }

    internal fun focusCurrentTopTab() {
        (when (contentMode) {
            MODE_MOVIES -> binding.navMovies
            MODE_SERIES -> binding.navSeries
            else -> binding.navCatalog
        }).requestFocus()
    }

    internal fun updateTopNavigation() {
        binding.navCatalog.isSelected = contentMode == MODE_HOME
        binding.navMovies.isSelected = contentMode == MODE_MOVIES
        binding.navSeries.isSelected = contentMode == MODE_SERIES
    }

    /**
     * The dashboard hero shows the brand title over the backdrop layers: no featured image, no
     * buttons. Kids mode uses its own texts and a local backdrop; other profiles get the daily
     * backdrop.
     */
    private fun showDashboardHero() {
        binding.heroBox.visibility = View.VISIBLE
        setHeroHeight(featured = false)
        binding.clockPanel.visibility = View.GONE
        updateHomeClock()
        val kids = KidsMode.isActive(this)
        binding.homeBackdrop.visibility = View.VISIBLE
        binding.homeScrim.visibility = View.VISIBLE
        binding.heroImage.visibility = View.GONE
        binding.heroFadeH.visibility = View.GONE
        binding.heroFadeV.visibility = View.GONE
        // Kids: the backdrop comes from the first loaded non-live title with a
        // backdrop or art; without one both backdrop layers are hidden.
        if (kids) {
            val local = rails.asSequence()
                .flatMap { it.items.asSequence() }
                .firstOrNull { it.kind != MediaKind.LIVE && (it.backdrop.isNotBlank() || it.art.isNotBlank()) }
            if (local != null) showBackdrop(local.backdrop.ifBlank { local.art })
            else {
                binding.homeBackdrop.visibility = View.GONE
                binding.homeBackdrop2.visibility = View.GONE
            }
        } else loadDailyBackdrop()
        binding.heroLogo.visibility = View.GONE
        binding.heroTitle.visibility = View.VISIBLE
        binding.heroTitle.setText(if (kids) R.string.kids_home_title else R.string.home_brand_title)
        binding.heroPlot.setText(if (kids) R.string.kids_home_subtitle else R.string.home_brand_subtitle)
        binding.heroPlot.visibility = View.VISIBLE
        binding.heroBadges.removeAllViews()
        // Without visible buttons, DPAD_DOWN from the top bar goes straight to the first rail.
        binding.heroPlay.visibility = View.GONE
        binding.heroInfo.visibility = View.GONE
    }

    /**
     * The featured hero: the item's own image with fades, badges for series, year and rating, and
     * both buttons opening the item.
     */
    private fun showHero(x: MediaItemX) {
        binding.heroBox.visibility = View.VISIBLE
        setHeroHeight(featured = true)

        binding.homeBackdrop.visibility = View.GONE
        binding.homeScrim.visibility = View.GONE
        binding.heroImage.visibility = View.VISIBLE
        binding.heroFadeH.visibility = View.VISIBLE
        binding.heroFadeV.visibility = View.VISIBLE
        binding.heroFadeH.setBackgroundResource(R.drawable.hero_fade_horizontal)
        binding.heroFadeV.setBackgroundResource(R.drawable.hero_fade_vertical)
        binding.clockPanel.visibility = View.GONE
        binding.heroPlay.visibility = View.VISIBLE
        binding.heroInfo.visibility = View.VISIBLE

        binding.heroLogo.visibility = View.GONE
        binding.heroTitle.visibility = View.VISIBLE
        binding.heroTitle.text = shownTitle(x)
        // The backdrop is preferred and art is the fallback.
        binding.heroImage.load(x.backdrop.ifBlank { x.art }) {
            crossfade(!PerformanceProfile.isLowResource())
            // Cap the decoded 16:9 frame at TV scale.
            size(if (PerformanceProfile.isLowResource()) 960 else 1280, if (PerformanceProfile.isLowResource()) 540 else 720)
        }
        binding.heroPlot.text = x.plot
        binding.heroPlot.visibility = if (x.plot.isBlank()) View.GONE else View.VISIBLE
        binding.heroBadges.removeAllViews()
        listOfNotNull(
            if (x.kind == MediaKind.SERIES) getString(R.string.rail_series) else null,
            x.year.takeIf { it.isNotBlank() },
            x.rating.takeIf { it.isNotBlank() }?.let { "★ $it" },
        ).forEach { binding.heroBadges.addView(makeBadge(it)) }

        binding.heroPlay.setOnClickListener { open(x) }
        binding.heroInfo.setOnClickListener { open(x) }
    }

    /** The first ten items of a rail as a Top 10 row. */
    private fun top10(rail: Rail, series: Boolean): Rail {
        val title = getString(if (series) R.string.rail_top10_series else R.string.rail_top10_movies)
        return Rail(title, rail.items.take(10), categoryId = TOP10_ID)
    }

    /** The focused card drives the hero preview. */
    internal fun schedulePreview(x: MediaItemX) {
        if (x.kind == MediaKind.LIVE) return // live channels keep the generic hero
        previewJob?.cancel()
        val key = x.kind.name + ":" + x.id
        if (key == previewKey) return
        previewJob = homeScope.launch { schedulePreviewFetch(this, key, x) }
    }

    /** TMDB title when we have one, else the cleaned raw name. */
    private fun shownTitle(x: MediaItemX): String =
        tmdbTitles[x.kind.name + ":" + x.id] ?: DisplayName.clean(x.name)

    /**
     * On the dashboard, a preview keeps the compact layout and crossfades the backdrop layers,
     * stopping the rotation so it cannot replace the previewed scene. Other modes switch to the
     * full featured hero. The age badge goes in front and the logo is bound last, for both paths.
     */
    internal fun renderPreview(x: MediaItemX, extras: TmdbExtras?) {
        if (contentMode == MODE_HOME) {
            binding.heroBox.visibility = View.VISIBLE
            setHeroHeight(featured = false)
            binding.clockPanel.visibility = View.GONE
            binding.homeBackdrop.visibility = View.VISIBLE
            binding.homeScrim.visibility = View.VISIBLE
            binding.heroImage.visibility = View.GONE
            binding.heroFadeH.visibility = View.GONE
            binding.heroFadeV.visibility = View.GONE
            binding.heroPlay.visibility = View.GONE
            binding.heroInfo.visibility = View.GONE
            binding.heroTitle.text = shownTitle(x)
            binding.heroPlot.text = x.plot
            binding.heroPlot.visibility = if (x.plot.isBlank()) View.GONE else View.VISIBLE
            binding.heroBadges.removeAllViews()
            listOfNotNull(
                getString(if (x.kind == MediaKind.SERIES) R.string.rail_series else R.string.rail_movies),
                x.year.takeIf { it.isNotBlank() },
                x.rating.takeIf { it.isNotBlank() && it != "0" && it != "0.0" }?.let { "★ $it" },
            ).forEach { binding.heroBadges.addView(makeBadge(it)) }
            backdropRotation?.cancel()
            when {
                x.backdrop.isNotBlank() -> crossfadeBackdrop(hiRes(x.backdrop))
                x.art.isNotBlank() -> crossfadeBackdrop(x.art)
            }
        } else {
            // Movies/Series use the full featured hero.
            showHero(x)
        }
        extras?.age?.takeIf { it.isNotBlank() }?.let {
            binding.heroBadges.addView(StreamingLook.ageBadge(binding.heroBadges, it), 0)
        }
        binding.heroLogo.visibility = View.GONE
        binding.heroTitle.visibility = View.VISIBLE
        StreamingLook.bindLogo(binding.heroLogo, binding.heroTitle, extras?.logo.orEmpty())
    }

    /**
     * An avatar index outside ProfileLook.AVATARS, or an entry with no image, falls back to the
     * tinted generic glyph.
     */
    private fun bindAvatar() {
        if (!::binding.isInitialized) return
        val member = FamilyProfiles.active(this)
        binding.navAvatar.contentDescription = getString(R.string.home_member_switch, member.name)
        val avatar = ProfileLook.AVATARS.getOrNull(member.avatar)
        if (avatar != null && avatar.image != 0) {
            // Image avatars fill the whole button, untinted.
            binding.navAvatar.imageTintList = null
            binding.navAvatar.setPadding(0, 0, 0, 0)
            binding.navAvatar.setImageDrawable(
                ProfileLook.imageDrawable(this, avatar.image, 96),
            )
        } else {
            // Generic profile glyph with a small inset, tinted like the text.
            val px = (6 * resources.displayMetrics.density).toInt()
            binding.navAvatar.setPadding(px, px, px, px)
            binding.navAvatar.setImageResource(R.drawable.ic_profile)
            binding.navAvatar.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.text_primary))
        }
    }

    /**
     * Timeline: the logo scales in over 480 ms with overshoot, the word fades up from 260 ms for
     * 380 ms, and at 900 ms the overlay fades out over 320 ms, then leaves the layout.
     */
    private fun playSplash() {
        if (splashPlayed || !animationsEnabled()) {
            binding.splashOverlay.visibility = View.GONE
            return
        }
        splashPlayed = true
        binding.splashOverlay.apply { visibility = View.VISIBLE; alpha = 1f }
        binding.splashLogo.apply { alpha = 0f; scaleX = 0.6f; scaleY = 0.6f }
        binding.splashWord.apply { alpha = 0f; translationY = 24f }
        binding.splashLogo.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(480).setInterpolator(OvershootInterpolator(1.4f)).start()
        binding.splashWord.animate().alpha(1f).translationY(0f).setStartDelay(260)
            .setDuration(380).start()
        binding.splashOverlay.postDelayed({
            binding.splashOverlay.animate().alpha(0f).setDuration(320)
                .withEndAction { binding.splashOverlay.visibility = View.GONE }.start()
        }, 900)
    }

    // ── Daily backdrop with crossfade + Ken Burns ───────────────────────────
    /** One wallpaper per calendar day: the persisted URL is reused for the rest
     *  of the day; otherwise a new one is fetched in the background. */
    private fun loadDailyBackdrop() {
        val prefs = getSharedPreferences("m327_daily_backdrop", MODE_PRIVATE)
        // The day key is a digit-only date formatted with Locale.US, so it compares the same way
        // under any locale.
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val storedDay = prefs.getString("day", "").orEmpty()
        val persisted = prefs.getString("url", "").orEmpty()
        if (storedDay == today && persisted.isNotBlank()) {
            // The persisted scene seeds the pool only when it is empty; rotation needs at least
            // two scenes.
            if (backdropUrls.isEmpty()) backdropUrls.add(persisted)
            showBackdrop(hiRes(persisted))
            startBackdropRotation()
            return
        }
        backdropJob?.cancel()
        backdropJob = homeScope.launch { loadDailyBackdrop(prefs, today) }
    }

    /**
     * Crossfades through the backdrop pool; skipped on low-resource devices
     * and when there are fewer than two scenes.
     */
    internal fun startBackdropRotation() {
        backdropRotation?.cancel()
        if (PerformanceProfile.isLowResource() || backdropUrls.size < 2) return
        backdropRotation = homeScope.launch {
            while (isActive) {
                delay(20_000L)
                // Example: with 3 scenes and index 2, the next scene is index 0.
                backdropIndex = (backdropIndex + 1) % backdropUrls.size
                crossfadeBackdrop(hiRes(backdropUrls[backdropIndex]))
            }
        }
    }

    /** Two-layer crossfade: the scene loads into the hidden layer, which then
     *  fades in over the visible one. */
    internal fun crossfadeBackdrop(url: String) {
        if (!::binding.isInitialized) return
        val lowResource = PerformanceProfile.isLowResource()
        val outgoing = if (backdropFrontIsFirst) binding.homeBackdrop else binding.homeBackdrop2
        val incoming = if (backdropFrontIsFirst) binding.homeBackdrop2 else binding.homeBackdrop
        incoming.load(url) {
            allowHardware(!lowResource)
            crossfade(false)
            size(if (lowResource) 1280 else 1920, if (lowResource) 720 else 1080)
            listener(onSuccess = { _, _ ->
                incoming.alpha = 0f
                incoming.visibility = View.VISIBLE
                incoming.animate().alpha(1f).setDuration(1200).start()
                outgoing.animate().alpha(0f).setDuration(1200).start()
                backdropFrontIsFirst = !backdropFrontIsFirst
                kenBurns(incoming)
            })
        }
    }

    /** Slow, endless zoom on the visible backdrop; off on low-resource devices
     *  and when animations are disabled. */
    internal fun kenBurns(view: ImageView) {
        kenBurnsAnim?.cancel()
        if (PerformanceProfile.isLowResource() || !animationsEnabled()) return
        kenBurnsAnim = ValueAnimator.ofFloat(1f, 1.07f).apply {
            duration = 28000L; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { val s = it.animatedValue as Float; view.scaleX = s; view.scaleY = s }
            start()
        }
    }

    /** Swaps the TMDB w780 size for a larger one (w1280 on low-resource devices). */
    internal fun hiRes(url: String): String =
        url.replace("/w780/", if (PerformanceProfile.isLowResource()) "/w1280/" else "/original/")

    /**
     * Shows a single scene directly on the first layer, hides the second layer and resets the
     * crossfade order so the next crossfade starts from the first layer.
     */
    internal fun showBackdrop(url: String) {
        val lowResource = PerformanceProfile.isLowResource()
        // Low-resource devices get a smaller decode and no hardware bitmaps.
        binding.homeBackdrop.load(url) {
            crossfade(true)
            allowHardware(!lowResource)
            size(if (lowResource) 1280 else 1920, if (lowResource) 720 else 1080)
        }
        binding.homeBackdrop.visibility = View.VISIBLE
        binding.homeBackdrop2.visibility = View.GONE
        backdropFrontIsFirst = true
        kenBurns(binding.homeBackdrop)
        binding.heroImage.setImageDrawable(null)   // release the hero bitmap
    }

    // ── Weather + time on the Home status capsule ───────────────────────────
    private fun loadWeather() {
        Weather.cached(this)?.let { renderWeather(it) }
        lifecycleScope.launch {
            val now = Weather.refreshIfStale(this@HomeActivity)
            if (!ownsHome() || now == null) return@launch
            renderWeather(now)
        }
    }

    internal fun renderWeather(w: WeatherNow) {
        if (!::binding.isInitialized) return
        binding.homeWeather.text = getString(R.string.weather_line, w.glyph, w.tempF, getString(w.labelRes))
        binding.homeWeather.visibility = View.VISIBLE
        // Kept for the top-bar clock, which updateHomeClock joins with the time.
        barWeather = "${w.glyph} ${w.tempF}°"
        updateHomeClock()
    }

    private fun setHeroHeight(featured: Boolean) {
        val height = resources.getDimensionPixelSize(
            if (featured) R.dimen.hero_height_featured else R.dimen.hero_height,
        )
        // Reassigns the changed params so the view lays out with the new height.
        binding.heroBox.layoutParams = binding.heroBox.layoutParams.apply { this.height = height }
    }

    /**
     * Padding is 12 dp by 5 dp and the end margin 8 dp, converted with the screen density; for
     * example 12 dp is 24 px at density 2.0.
     */
    private fun makeBadge(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 11f
            setBackgroundResource(R.drawable.pill)
            setPadding((12 * resources.displayMetrics.density).toInt(), (5 * resources.displayMetrics.density).toInt(),
                (12 * resources.displayMetrics.density).toInt(), (5 * resources.displayMetrics.density).toInt())
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = (8 * resources.displayMetrics.density).toInt()
            }
        }
    }

    /**
     * Opens only items still listed in the visible rails, which keeps cards the guard removed from
     * being opened. HomeDiscover handles its own entries first.
     */
    internal fun open(x: MediaItemX) {
        if (!ownsHome()) return
        // Only items that are still listed in the visible rails can be opened.
        if (rails.none { rail -> rail.items.any { it.kind == x.kind && it.id == x.id } }) return
        if (HomeDiscover.open(this, x)) return

        // Continue-episode cards go to the player through ResumePrompt, with the series id
        // recovered from the card's category id.
        if (x.kind == MediaKind.SERIES && x.categoryId.startsWith("__continue_episode:")) {
            ResumePrompt.launch(this, Intent(this, PlayerActivity::class.java)
                .putExtra("vodId", x.id)
                .putExtra("ext", x.ext)
                .putExtra("kind", "series")
                .putExtra("name", x.name)
                .putExtra("image", x.art)
                .putExtra("seriesId",
                    x.categoryId.removePrefix("__continue_episode:")))
            return
        }
        when (x.kind) {
            MediaKind.LIVE -> startActivity(
                Intent(this, PlayerActivity::class.java)
                    .putExtra("streamId", x.id)
                    .putExtra("name", x.name),
            )
            MediaKind.MOVIE -> startActivity(
                Intent(this, MovieDetailActivity::class.java)
                    .putExtra("id", x.id)
                    .putExtra("ext", x.ext)
                    .putExtra("name", x.name)
                    .putExtra("image", x.art)
                    .putExtra("plot", x.plot)
                    .putExtra("year", x.year)
                    .putExtra("rating", x.rating)
                    .putExtra("backdrop", x.backdrop),
            )
            MediaKind.SERIES -> startActivity(
                Intent(this, EpisodesActivity::class.java)
                    .putExtra("seriesId", x.id)
                    .putExtra("name", x.name)
                    .putExtra("image", x.art)
                    .putExtra("plot", x.plot)
                    .putExtra("year", x.year)
                    .putExtra("rating", x.rating)
                    .putExtra("backdrop", x.backdrop),
            )
            else -> Unit
        }
    }

    /**
     * Restarts the clock. Without a session it requests login once. It then checks the profile
     * ticket and scope, shows the picker when needed, and finally repaints cached rails or calls
     * load().
     */
    override fun onResume() {
        super.onResume()
        clockHandler.removeCallbacks(clockTicker)
        clockTicker.run()
        if (!Session.restore(this)) {
            if (!loginRequested) {
                loginRequested = true
                startActivity(Intent(this, LoginActivity::class.java))
            }
            return
        }
        foreground = true
        val scope = currentScope()
        val current = ProfileDataScope.capture(this)
        // The ticket is compared before ownership is assumed; the root is hidden so the old
        // profile's rails don't flash before recreate.
        if (ticket != null && ticket != current) {
            // The bound ticket changed while this activity was in the
            // background: rebuild the activity for the new owner.
            binding.root.visibility = View.INVISIBLE
            recreate()
            return
        }
        // Drop state that was cached for another profile scope.
        if (boundScope.isNotEmpty() && rows !== HomeMemoryCache.prepareFor(scope)) {
            dashboardLiveItems = emptyList()
            visibleSnapshot = null
            contentLoaded = false
        }
        // The scope is bound once per activity instance; later resumes with the same ticket keep
        // it.
        if (ticket == null) {
            ProfileDataScope.bind(this)
            ticket = current
        }
        boundScope = scope
        loginRequested = false

        if (ProfilePickerActivity.needed(this)) {
            if (!pickerRequested) {
                pickerRequested = true
                // Posted, and the conditions checked again, because the activity may pause or a
                // profile may be chosen before the post runs.
                binding.root.post {
                    if (foreground && !isFinishing && !isDestroyed && ProfilePickerActivity.needed(this)) {
                        startActivity(Intent(this, ProfilePickerActivity::class.java))
                    }
                }
            }
            return
        }
        pickerRequested = false

        bindAvatar()
        ProfilePickerActivity.markChosen()

        if (!secondaryStarted) {
            secondaryStarted = true
            loadWeather()
            checkUpdate()
        }

        // Repaint only when content was loaded and the rows are fresh or were never stamped;
        // otherwise load again.
        if (contentLoaded && (rows.fresh() || rows.stamp <= 0L)) {
            val cached = reusableSnapshot()
            if (cached != null && ::adapter.isInitialized) showSnapshot(cached) else load()
            return
        }
        contentLoaded = true
        load()
    }

    /**
     * Gives up ownership, so every pending callback that checks ownsHome() stops publishing.
     * Animations are stopped and jobs cancelled, while the scope stays usable for the next resume.
     */
    override fun onPause() {
        foreground = false
        startupDialog?.dismiss()
        startupDialog = null
        pickerRequested = false
        // An unfinished or never-shown load must run again on the next resume.
        if (loadJob?.isActive == true || visibleSnapshot == null) contentLoaded = false
        // Cancels only the children; the supervisor stays alive for jobs launched after the next
        // resume.
        homeJobs.cancelChildren()
        recVersion++; recJob = null                  // disowns pending recommendation jobs
        recMovies = null; recSeries = null; personalRow = null; discoverAttempted = false
        clockHandler.removeCallbacks(clockTicker)
        stopLoadingPulse()
        backdropRotation?.cancel()
        kenBurnsAnim?.cancel(); kenBurnsAnim = null
        super.onPause()
    }

    // ── Hero clock: time, date and time zone ────────────────────────────────
    private var barWeather: String = ""   // weather glyph + temperature, shown in the top-bar clock

    // Refreshes the clock, then reschedules itself at the next minute boundary.
    private val clockTicker = object : Runnable {
        override fun run() {
            updateHomeClock()
            clockHandler.postDelayed(this, 60_000L - System.currentTimeMillis() % 60_000L)
        }
    }

    /**
     * The top-bar clock shows the weather text and the time separated by three spaces, leaving out
     * whichever is blank. An automatic zone is shown by its short name inside a template; a zone
     * the user chose is shown by its long name.
     */
    internal fun updateHomeClock() {
        if (!::binding.isInitialized) return
        val clock = PlayerClock.from(this)
        val now = System.currentTimeMillis()
        binding.homeTime.text = clock.time(now)
        binding.navClock.text =
            listOf(barWeather, binding.homeTime.text.toString()).filter(String::isNotBlank).joinToString("   ")
        binding.homeDate.text = clock.date(now)
        binding.homeTimeZone.text =
            if (clock.stored.isBlank()) getString(R.string.time_zone_automatic_value, clock.zoneName(now, java.util.TimeZone.SHORT))
            else clock.zoneName(now, java.util.TimeZone.LONG)
    }

    private fun checkUpdate() {
        lifecycleScope.launch { checkForUpdate() }
    }

    companion object {
        const val CONTENT_MODE = "contentMode"
        const val FORCE_REFRESH = "forceRefresh"
        const val MODE_HOME = "home"
        const val MODE_MOVIES = "movies"
        const val MODE_SERIES = "series"
        /**
         * Case-insensitive; matches from optional separators through an SxxEyy marker to the end
         * of the string. Example: in "Show - S01E05 Pilot" it matches " - S01E05 Pilot".
         */
        val EPISODE_TAIL = Regex("""(?i)[\s\-–:|]*S\d{1,2}\s*E\d{1,3}.*$""")

        // Category ids of the "because you watched" and Top 10 rails.
        const val BECAUSE_ID = "__because"
        const val TOP10_ID = "__top10"

        // The splash plays once per process.
        private var splashPlayed = false
    }
}

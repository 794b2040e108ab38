/*
 * Preview timing constants and a favourites category id for the channel screen.
 *
 * Drives a live-TV screen in one of two modes, chosen by an intent extra: a channel list with a
 * side preview panel, or a guide grid with a preview in its header. load fetches channels, trying
 * a verified alternative server and then a local cache, and renderLiveData counts them per
 * category. rebuildCategories builds the category column and its totals, and applyFilters filters
 * allChannels off the main thread into shownChannels and the grid. Selecting a channel runs
 * selectForPreview or selectGuideChannel, which can start a muted preview that tries HLS first and
 * then TS. Pending coroutine jobs are kept in fields so a new selection, a pause or a stop cancels
 * the previous work, and releasePreview frees the one shared ExoPlayer.
 */
package com.brabevex.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import coil.Coil
import coil.request.ImageRequest
import com.brabevex.player.databinding.ActivityChannelsBinding
import com.brabevex.player.ui.ColumnFocusLayoutManager
import com.brabevex.player.ui.FocusEffects
import com.brabevex.player.ui.ResponsiveUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

private const val PREVIEW_DELAY_MS = 1_200L

private const val PREVIEW_RESUME_GAP_MS = 10_000L

private const val FAV_CATEGORY = "__favs"

/** Live TV guide: categories → list (preview updates adjacent area) → full playback via button. */
class ChannelsActivity : LocalizedActivity() {
    /**
     * Full channel list from the last successful load. applyFilters filters a snapshot of it, and
     * rebuildCategories counts against it.
     */
    private var allChannels = emptyList<Channel>()
    /**
     * Backing list handed to ChannelAdapter by reference, so it is always cleared and refilled in
     * place and never reassigned.
     */
    private val shownChannels = ArrayList<Channel>()
    private val categories = ArrayList<Category>()
    /**
     * Channel count per category id from renderLiveData, plus the "__favs" entry that
     * rebuildCategories writes.
     */
    private val categoryCounts = LinkedHashMap<String, Int>()
    /**
     * Per category, the number of channels whose own name ContentGuard blocks. It is subtracted
     * from the totals while adult content is hidden.
     */
    private val adultLooseCounts = LinkedHashMap<String, Int>()
    private var liveCategories = emptyList<Category>()
    /**
     * Total shown next to the "All" entry (empty id), computed in rebuildCategories.
     */
    private var allVisibleCount = 0
    private var searchJob: Job? = null
    private var liveLoadJob: Job? = null
    private var liveFilterJob: Job? = null
    private var previewJob: Job? = null
    private var previewEpgJob: Job? = null
    /**
     * Stops a list-mode preview after 30 seconds.
     */
    private var previewTimeoutJob: Job? = null
    /**
     * Switches from HLS to TS, or gives up, when a stream is not ready after 8 seconds.
     */
    private var previewAttemptJob: Job? = null
    private var selectedChannel: Channel? = null
    private var selectedEpgText: String = ""
    /**
     * Format of the current preview attempt. startPreview resets it to "m3u8", and the fallback
     * moves it to "ts" once.
     */
    private var previewFormat = "m3u8"
    /**
     * Id of the channel the preview is playing, or empty when nothing plays. Callbacks and timers
     * compare against it to drop stale work.
     */
    private var previewChannelId = ""
    private lateinit var channelAdapter: ChannelAdapter
    /**
     * Stays null until rebuildCategories first runs, so onResume does not refilter before any data
     * has loaded.
     */
    private var parentalShown: Boolean? = null
    /**
     * Hidden category ids as of the last rebuild. onResume compares it with the current preference
     * to detect a change.
     */
    private var hiddenShown: Set<String> = emptySet()
    var selectedCategory = ""
    internal lateinit var categoryAdapter: CategoryAdapter
    private val compactTouch by lazy { ResponsiveUi.isCompactTouchDevice(this) }
    private lateinit var viewBinding: ActivityChannelsBinding
    private val guideMode by lazy { intent.getBooleanExtra(GUIDE, false) }
    private var grid: GuideGrid? = null
    /**
     * Guide previews start only while this is true, which is between onResume and onPause in guide
     * mode.
     */
    private var guideResumed = false
    private val activeTab get() = if (guideMode) viewBinding.navGuide else viewBinding.navLive
    /**
     * Time of the last full playback or preview start. onResume does not reselect a preview within
     * 10 seconds of it.
     */
    private var lastPlaybackOpenedAt: Long? = null
    private var previewPlayer: ExoPlayer? = null
    private var favoriteLiveIds: Set<String> = emptySet()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); viewBinding = ActivityChannelsBinding.inflate(layoutInflater); setContentView(viewBinding.root)
        ResponsiveUi.compactTopBar(this, viewBinding.topNavigation, listOf(viewBinding.navCatalog, viewBinding.navLive, viewBinding.navGuide, viewBinding.navMultiview, viewBinding.navMovies, viewBinding.navSeries, viewBinding.navFav, viewBinding.navSettings, viewBinding.navSearch))
        ResponsiveUi.compactLivePanels(this, viewBinding.categoryPanel, viewBinding.channelPanel, viewBinding.previewPanel, viewBinding.btnWatch.parent as View)
        // Without a restored session the activity leaves for login and returns before any adapter
        // or listener is set up.
        if (!Session.restore(this)) return goToLogin()
        selectedCategory = intent.getStringExtra("category").orEmpty()
        // A row click plays the channel at once, except on compact touch devices, where it only
        // selects the channel for preview. The other lambdas select, report the highlighted id and
        // move focus to the categories, the search field or the watch button.
        channelAdapter = ChannelAdapter(shownChannels, { if (compactTouch) selectForPreview(it) else playChannel(it) }, { selectForPreview(it) }, { selectedChannel?.id }, { categoryAdapter.focusCategory(selectedCategory) }, { viewBinding.search.requestFocus() }, { viewBinding.btnWatch.requestFocus() })
        viewBinding.list.layoutManager = ColumnFocusLayoutManager(this); viewBinding.list.adapter = channelAdapter
        // Guide mode hides the list, the preview panel and the watch row, and routes channel
        // selection and playback through GuideGrid.
        if (guideMode) {
            guideStatus(R.string.guide_select)
            viewBinding.guideHeader.manual.setOnClickListener {
                // The manual button is a toggle: it releases a preview that already plays this
                // channel and starts one otherwise.
                selectedChannel?.let { channel ->
                    if (previewChannelId == channel.id) { releasePreview(); guideStatus(R.string.preview_tap_to_start) } else startPreview(channel)
                }
            }
            viewBinding.previewPanel.visibility = View.GONE; (viewBinding.btnWatch.parent as View).visibility = View.GONE
            viewBinding.list.visibility = View.GONE; viewBinding.guideList.visibility = View.VISIBLE
            viewBinding.liveHeading.setText(R.string.guide_view)
            viewBinding.guideList.layoutManager = ColumnFocusLayoutManager(this)
            grid = GuideGrid(viewBinding.guideList, viewBinding.guideHeader, lifecycleScope, { categoryAdapter.focusCategory(selectedCategory) }, { viewBinding.guideHeader.prev.requestFocus() }, GuideChannelSelector(this), PlayChannelReference(this))
        }
        // The count lambda gives allVisibleCount for the "All" entry (empty id) and shownCount for
        // every other id. The trailing lambda handles a category pick.
        categoryAdapter = CategoryAdapter(categories, { selectedCategory }, { if (it.isEmpty()) allVisibleCount else shownCount(it) }, { activeTab.requestFocus() }, { focusActiveList() }, { CategoryMenu.show(this, "live", it, CategoryFocusAction(this)) }) { catId ->
            val old = categories.indexOfFirst { it.id == selectedCategory }
            selectedCategory = catId
            val updated = categories.indexOfFirst { it.id == catId }
            if (old >= 0) categoryAdapter.notifyItemChanged(old)
            // Picking the same category again rebinds that row only once.
            if (updated >= 0 && updated != old) categoryAdapter.notifyItemChanged(updated)
            if (!guideMode) categoryAdapter.focusCategory(catId)
            // In guide mode enterGuide is true, so the grid is not emptied first and may take
            // focus once filtering ends.
            applyFilters(guideMode)
        }
        viewBinding.categories.layoutManager = ColumnFocusLayoutManager(this); viewBinding.categories.adapter = categoryAdapter
        // D-pad down from the Live tab jumps to the selected category instead of the default focus
        // search.
        viewBinding.navLive.setOnKeyListener { _, key, event -> if (event.action == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_DOWN) { categoryAdapter.focusCategory(selectedCategory); true } else false }
        viewBinding.search.setOnKeyListener { _, key, event -> if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false; when(key){KeyEvent.KEYCODE_DPAD_UP->activeTab.requestFocus();KeyEvent.KEYCODE_DPAD_DOWN->focusActiveList();KeyEvent.KEYCODE_DPAD_LEFT->categoryAdapter.focusCategory(selectedCategory);else->return@setOnKeyListener false};true }
        // Shared by the other top-bar buttons, so D-pad down from any of them lands in the channel
        // list or the grid.
        val interceptDown = View.OnKeyListener { _, key, event -> if (event.action==KeyEvent.ACTION_DOWN && key==KeyEvent.KEYCODE_DPAD_DOWN) { focusActiveList(); true } else false }
        listOf(viewBinding.navCatalog,viewBinding.navGuide,viewBinding.navMovies,viewBinding.navSeries,viewBinding.navFav,viewBinding.navMultiview,viewBinding.navSearch,viewBinding.navRefresh,viewBinding.navProfile,viewBinding.navSettings,viewBinding.btnLogout).forEach { it.setOnKeyListener(interceptDown) }
        viewBinding.search.addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each keystroke cancels the previous search job. applyFilters also cancels its own
            // earlier filter job, so only the latest query's result reaches the list.
            override fun afterTextChanged(s: Editable?) { searchJob?.cancel(); searchJob = lifecycleScope.launch { AfterTextChangedFilter(this@ChannelsActivity).run() } }
        })
        viewBinding.btnWatch.setOnClickListener { selectedChannel?.let(::playChannel) }
        viewBinding.btnPreview.setOnClickListener {
            val channel = selectedChannel ?: return@setOnClickListener
            // Toggle: a playing preview of the same channel is stopped, and any other state starts
            // a preview.
            if (previewChannelId == channel.id && previewPlayer?.isPlaying == true) { stopPreviewPlayback(); viewBinding.previewNote.setText(R.string.preview_finished) } else startPreview(channel)
        }
        // force is passed on to CatalogRequest for a forced reload.
        viewBinding.navRefresh.setOnClickListener { viewBinding.status.visibility = View.VISIBLE; viewBinding.status.setText(R.string.refreshing); Toast.makeText(this, R.string.refreshing, Toast.LENGTH_SHORT).show(); load(force = true) }
        viewBinding.btnFavorite.setOnClickListener {
            selectedChannel?.let { channel ->
                val keepFocus = viewBinding.btnFavorite.hasFocus()
                val added = Favorites.toggle(this, asMedia(channel))
                viewBinding.btnFavoriteLabel.setText(if (added) R.string.fav_remove else R.string.fav_add)
                Toast.makeText(this, if (added) R.string.favorite_added else R.string.favorite_removed, Toast.LENGTH_SHORT).show()
                // A favorite change alters the "__favs" count, which can add or remove the
                // favorites category.
                rebuildCategories(); applyFilters()
                if (keepFocus) viewBinding.btnFavorite.post { viewBinding.btnFavorite.requestFocus() }
            }
        }
        viewBinding.btnWatch.setOnKeyListener { _, key, event -> if (event.action == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_LEFT) { focusActiveList(); true } else false }
        FocusEffects.applySubtle(viewBinding.btnWatch); FocusEffects.applySubtle(viewBinding.btnFavorite); FocusEffects.applySubtle(viewBinding.btnPreview)
        viewBinding.btnLogout.setOnClickListener { AlertDialog.Builder(this).setMessage(R.string.logout_confirm).setPositiveButton(R.string.yes) { _, _ -> Session.clear(this); goToLogin() }.setNegativeButton(R.string.no,null).show() }
        activeTab.isSelected = true
        if (guideMode) {
            viewBinding.navGuide.requestFocus()
            // In guide mode the Live tab opens a new live screen unless this guide was opened from
            // one ("fromLive"). In that case finishing alone returns to it.
            viewBinding.navLive.setOnClickListener { if (!intent.getBooleanExtra("fromLive", false)) startActivity(Intent(this@ChannelsActivity, ChannelsActivity::class.java)); finish() }
        }
        // From the live list the guide opens on the current category, marked fromLive so its Live
        // tab can simply finish.
        viewBinding.navGuide.setOnClickListener { if (guideMode) focusActiveList() else startActivity(guideIntent(this).putExtra("category", selectedCategory).putExtra("fromLive", true)) }
        // The preview player is released before the multiview screen opens.
        viewBinding.navMultiview.visibility = View.VISIBLE; viewBinding.navMultiview.setOnClickListener { releasePreview(); startActivity(Intent(this, MultiviewActivity::class.java)) }
        viewBinding.navCatalog.setOnClickListener { openHome("home") }; viewBinding.navMovies.setOnClickListener { openCatalog("movies") }
        viewBinding.navSeries.setOnClickListener { openCatalog("series") }; viewBinding.navSearch.setOnClickListener { openCatalog("search") }
        viewBinding.navFav.setOnClickListener { openCatalog("favorites") }; viewBinding.navSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        viewBinding.navProfile.setOnClickListener { startActivity(Intent(this, ServicesActivity::class.java)) }
        listOf(viewBinding.navCatalog,viewBinding.navLive,viewBinding.navGuide,viewBinding.navMultiview,viewBinding.navMovies,viewBinding.navSeries,viewBinding.navFav,viewBinding.navSettings,viewBinding.navSearch,viewBinding.navRefresh,viewBinding.navProfile,viewBinding.btnLogout).forEach { FocusEffects.apply(it, 1.03f) }
        // load() is the only step that fills allChannels. Every list, count and category stays
        // empty until it finishes.
        KidsMode.decorateTopBar(this); load()
    }
    private fun openCatalog(mode: String) = startActivity(Intent(this, CatalogActivity::class.java).putExtra("mode", mode))
    private fun openHome(mode: String) { startActivity(Intent(this, HomeActivity::class.java).putExtra("contentMode", mode).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish() }
    private fun goToLogin() { startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish() }
    /**
     * Records the time so onResume does not restart a preview right after returning, and frees the
     * preview player before the full player opens.
     */
    internal fun playChannel(channel: Channel) { lastPlaybackOpenedAt = SystemClock.elapsedRealtime(); releasePreview(); ChannelHistory.record(this, channel.id); startActivity(Intent(this, PlayerActivity::class.java).putExtra("streamId", channel.id).putExtra("name", channel.name)) }
    private fun focusActiveList() {
        if (guideMode) { grid?.focus(); return }
        // Falls back to row 0 when the selected channel is absent from the filtered list.
        val list = viewBinding.list; val index = shownChannels.indexOfFirst { it.id == selectedChannel?.id }.coerceAtLeast(0)
        list.scrollToPosition(index)
        // The scroll lays out later, so the focus request is posted. If the row still has no view
        // holder, the list itself takes focus.
        list.post { list.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus() ?: list.requestFocus() }
    }
    internal fun rebuildCategories() {
        // Snapshots of favorites, the adult setting and hidden ids are stored here for the later
        // checks in applyFilters and onResume.
        favoriteLiveIds = Favorites.liveIds(this)
        parentalShown = ContentGuard.hidesAdult(this); hiddenShown = CategoryPrefs.hiddenIds(this, "live")
        val favorites = allChannels.count { it.id in favoriteLiveIds }; categoryCounts["__favs"] = favorites
        // "All" is always first. Favorites appear only when at least one loaded channel is a
        // favorite.
        categories.clear(); categories += Category("", getString(R.string.all_categories)); if ((categoryCounts["__favs"] ?: 0) > 0) categories += Category("__favs", getString(R.string.nav_favorites))
        val present = categoryCounts.keys
        // Keeps only categories that have channels and whose name is not blocked, in the order
        // CategoryPrefs arranges.
        categories += CategoryPrefs.arrange(this, "live", liveCategories.filter { it.id in present && !ContentGuard.blocksCategoryName(this, it.name) })
        val listedIds = categories.map { it.id }.toHashSet()
        // channels minus those in categories that are not listed
        val listedCount = allChannels.size - liveCategories.filterNot { it.id in listedIds }.distinctBy { it.id }
            .sumOf { categoryCounts[it.id] ?: 0 }
        // While adult content is hidden, channels with blocked names inside listed categories are
        // taken off as well.
        allVisibleCount = listedCount - if (parentalShown == true) categories.sumOf { adultLooseCounts[it.id] ?: 0 } else 0
        // In kids mode the total becomes the sum of shownCount over real categories, leaving out
        // "All" and "__favs".
        if (KidsMode.isActive(this)) allVisibleCount = categories.filter { it.id.isNotEmpty() && it.id != "__favs" }.sumOf { shownCount(it.id) }
        // If the selected category is gone, the selection falls back to "All".
        if (categories.none { it.id == selectedCategory }) selectedCategory = ""; categoryAdapter.notifyDataSetChanged()
    }
    /**
     * Favorites are never reduced, and other counts are clamped at zero. Example: total 10 with 3
     * blocked names gives 7 while adult content is hidden.
     */
    private fun shownCount(id: String): Int { val total = categoryCounts[id] ?: 0; return if (parentalShown != true || id == "__favs") total else maxOf(total - (adultLooseCounts[id] ?: 0), 0) }
    internal fun applyFilters(enterGuide: Boolean = false) {
        // An ordinary refilter in guide mode empties the grid first, so stale rows are not shown
        // while filtering runs.
        if (guideMode && !enterGuide) grid?.submit(emptyList())
        // Everything the filter needs is read here on the main thread, so the background work runs
        // on a fixed snapshot.
        val queryRaw = viewBinding.search.text.toString().trim().lowercase(Locale.ROOT); val category = selectedCategory; val favoriteIds = favoriteLiveIds
        val channels = allChannels; val hidesAdult = ContentGuard.hidesAdult(this); val hidden = CategoryPrefs.hiddenIds(this, "live")
        // Null when there is nothing to exclude, which skips the lookup. Otherwise it holds the
        // hidden ids plus the ids of categories with blocked names.
        val hiddenFiltered = if (!hidesAdult && hidden.isEmpty()) null else hidden.toHashSet()
            .apply { if (hidesAdult) liveCategories.filter { ContentGuard.blocksCategoryName(this@ChannelsActivity, it.name) }.forEach { add(it.id) } }
        // In kids mode only channels in categories with unblocked names pass. Null means no such
        // restriction.
        val kidsAllowed = if (KidsMode.isActive(this)) liveCategories.filter { !ContentGuard.blocksCategoryName(this, it.name) }
            .map { it.id }.toHashSet() else null
        // A newer call cancels this job, and withContext does not return into a cancelled job, so
        // an older result never overwrites a newer one.
        liveFilterJob?.cancel(); liveFilterJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.Default) {
                channels.filter { channel ->
                    val categoryOk = when (category) { "" -> true; "__favs" -> channel.id in favoriteIds; else -> channel.categoryId == category }
                    // The query matches as a lower-case substring of the name, using the root
                    // locale on both sides.
                    categoryOk && (hiddenFiltered == null || channel.categoryId !in hiddenFiltered) && (kidsAllowed == null || channel.categoryId in kidsAllowed) &&
                        (!hidesAdult || !ContentGuard.blocksCategoryName(this@ChannelsActivity, channel.name)) && (queryRaw.isEmpty() || channel.name.lowercase(Locale.ROOT).contains(queryRaw))
                }
            }
            // Focus is read before notifyDataSetChanged, which can drop focus from the search
            // field. The posted request keeps typing uninterrupted.
            val keepFocus = viewBinding.search.hasFocus(); shownChannels.clear(); shownChannels += result; channelAdapter.notifyDataSetChanged()
            if (!guideMode && keepFocus) viewBinding.search.post { if (!viewBinding.search.hasFocus()) viewBinding.search.requestFocus() }
            viewBinding.count.text = getString(R.string.channel_count, shownChannels.size)
            val name = categories.find { it.id == category }?.name ?: getString(R.string.all_categories)
            viewBinding.currentCategory.text = getString(R.string.category_channel_header, name, shownChannels.size)
            // The grid takes focus only when entering the guide and the user is not typing.
            grid?.submit(result, enterGuide && !keepFocus)
        }
    }
    /**
     * Reselecting the same channel does nothing. A null selection always runs through, releasing
     * the preview and resetting the status.
     */
    internal fun selectGuideChannel(channel: Channel?) {
        if (selectedChannel?.id == channel?.id && channel != null) return; releasePreview(); selectedChannel = channel
        viewBinding.guideHeader.manual.visibility = View.GONE
        // While not resumed, or with nothing selected, only the prompt is shown.
        if (!guideResumed || channel == null) { guideStatus(R.string.guide_select); return }
        val mode = PlayerPreferences.livePreviewMode(this); viewBinding.guideHeader.manual.visibility = if (mode == LivePreviewMode.MANUAL) View.VISIBLE else View.GONE
        guideStatus(when (mode) { LivePreviewMode.OFF -> R.string.preview_disabled; LivePreviewMode.MANUAL -> R.string.preview_tap_to_start; LivePreviewMode.AUTOMATIC -> R.string.player_loading })
        // The 1.2-second wait and the recheck keep fast scrolling from starting a player for every
        // row passed over.
        if (mode == LivePreviewMode.AUTOMATIC) previewJob = lifecycleScope.launch { delay(PREVIEW_DELAY_MS); if (guideResumed && selectedChannel?.id == channel.id) startPreview(channel) }
    }
    private fun guideStatus(message: Int) {
        // The loading state shows the g431_dots text, while the content description keeps the full
        // loading string.
        val status = if (message == R.string.player_loading) R.string.g431_dots else message
        viewBinding.guideHeader.previewStatus.setText(status); viewBinding.guideHeader.previewStatus.contentDescription = getString(message); viewBinding.guideHeader.previewStatus.visibility = View.VISIBLE
    }
    private fun startPreview(channel: Channel) {
        // Guide mode needs the screen resumed, the channel still selected and preview mode not
        // OFF. List mode needs the preview panel visible.
        if (guideMode) { if (!guideResumed || selectedChannel?.id != channel.id || PlayerPreferences.livePreviewMode(this) == LivePreviewMode.OFF) return; guideStatus(R.string.player_loading) } else if (viewBinding.previewPanel.visibility != View.VISIBLE) return
        // Cancels any pending auto-start or timeout, and every new preview restarts at HLS.
        lastPlaybackOpenedAt = SystemClock.elapsedRealtime(); previewJob?.cancel(); previewJob = null; previewTimeoutJob?.cancel(); previewTimeoutJob = null; previewChannelId = channel.id; previewFormat = "m3u8"
        // The player is built once and reused across channels until releasePreview sets it back to
        // null.
        if (previewPlayer == null) {
            val player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(10_000).setReadTimeoutMs(15_000).setUserAgent("Vistaline-Client/4.3.2"))))
                .setLoadControl(PlaybackBuffers.preview()).build(); previewPlayer = player
            (if (guideMode) viewBinding.guideHeader.video else viewBinding.previewPlayer).player = player
            // Volume is zero and the audio track type is disabled, so the preview never decodes
            // audio.
            player.volume = 0f; player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
            player.addListener(object : Player.Listener {
                // In guide mode, events from a player that is no longer current are ignored
                // through the identity check. On READY the fallback timer is cancelled and the
                // note shows the EPG line or the muted message.
                override fun onPlaybackStateChanged(state: Int) { if (guideMode && previewPlayer !== player) return; if (guideMode && state == Player.STATE_ENDED) { stopPreviewPlayback(); return }; viewBinding.previewLoading.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE; if (state == Player.STATE_READY) { previewAttemptJob?.cancel(); previewAttemptJob = null; viewBinding.previewLogo.visibility = View.GONE; viewBinding.btnPreviewLabel.setText(R.string.preview_stop); if (selectedEpgText.isBlank()) viewBinding.previewNote.setText(R.string.preview_muted) else viewBinding.previewNote.text = selectedEpgText } }
                override fun onRenderedFirstFrame() { if (guideMode && previewPlayer === player) { viewBinding.guideHeader.previewStatus.visibility = View.GONE; viewBinding.guideHeader.liveLabel.visibility = View.VISIBLE } }
                // An HLS error on the current channel retries once as TS. Any other error stops
                // the preview and reports it unavailable.
                override fun onPlayerError(error: PlaybackException) { if (guideMode && previewPlayer !== player) return; val current = selectedChannel; if (previewFormat == "m3u8" && current?.id == previewChannelId) { previewFormat = "ts"; playPreviewFormat(current, previewFormat) } else { stopPreviewPlayback(); viewBinding.previewNote.setText(R.string.preview_unavailable) } }
            })
        }
        // Guide previews have no time limit. A list preview stops after 30 seconds if the same
        // channel is still selected and playing.
        playPreviewFormat(channel, previewFormat); if (guideMode) viewBinding.guideHeader.manual.setText(R.string.preview_stop)
        else previewTimeoutJob = lifecycleScope.launch { delay(30_000); if (selectedChannel?.id == channel.id && previewChannelId == channel.id) { stopPreviewPlayback(); viewBinding.previewNote.setText(R.string.preview_finished) } }
    }
    private fun playPreviewFormat(channel: Channel, format: String) {
        val player = previewPlayer ?: return
        previewAttemptJob?.cancel(); previewAttemptJob = null
        // Stopping first clears the previous stream. The spinner stays until the listener sees a
        // state other than buffering.
        player.stop(); viewBinding.previewLoading.visibility = View.VISIBLE
        // The URL is built from the current Session credentials and the requested format.
        player.setMediaItem(MediaItem.fromUri(XtreamApi.streamUrl(Session.server, Session.user, Session.pass, channel.id, format)))
        player.prepare(); player.playWhenReady = true
        // falls back to TS when HLS does not become ready in time
        previewAttemptJob = lifecycleScope.launch {
            delay(8_000)
            // Does nothing if the selection moved or the stream became ready. Example: HLS not
            // ready at 8 s starts TS with its own 8 s, and if TS is also not ready the preview
            // stops.
            if (selectedChannel?.id != channel.id || previewChannelId != channel.id || player.playbackState == Player.STATE_READY) return@launch
            if (format == "m3u8") { previewFormat = "ts"; playPreviewFormat(channel, previewFormat) } else { stopPreviewPlayback(); viewBinding.previewNote.setText(R.string.preview_unavailable) }
        }
    }
    /**
     * Guide mode fully releases the player. List mode keeps it for reuse and only resets the
     * panel.
     */
    private fun stopPreviewPlayback() { previewJob?.cancel(); previewJob = null; previewTimeoutJob?.cancel(); previewTimeoutJob = null; previewAttemptJob?.cancel(); previewAttemptJob = null; previewChannelId = ""; if (guideMode) { releasePreview(); guideStatus(R.string.preview_unavailable); return }; previewPlayer?.stop(); previewPlayer?.clearMediaItems(); viewBinding.previewLoading.visibility = View.GONE; viewBinding.previewLogo.visibility = View.VISIBLE; viewBinding.btnPreviewLabel.setText(R.string.preview_watch) }
    /**
     * Cancels every preview job, including the EPG lookup, and detaches both video views before
     * the player is released.
     */
    private fun releasePreview() { previewJob?.cancel(); previewJob = null; previewTimeoutJob?.cancel(); previewTimeoutJob = null; previewAttemptJob?.cancel(); previewAttemptJob = null; previewEpgJob?.cancel(); previewEpgJob = null; previewChannelId = ""; viewBinding.guideHeader.manual.setText(R.string.preview_watch); viewBinding.guideHeader.video.player = null; viewBinding.guideHeader.liveLabel.visibility = View.GONE; previewPlayer?.release(); previewPlayer = null; viewBinding.previewPlayer.player = null; viewBinding.previewLoading.visibility = View.GONE }
    /**
     * guideResumed is cleared before selectGuideChannel(null), so the call only resets the status
     * and starts nothing.
     */
    override fun onPause() { if (guideMode) { guideResumed = false; grid?.stop(); selectGuideChannel(null) }; super.onPause() }
    override fun onStop() { grid?.stop(); releasePreview(); super.onStop() }
    /**
     * Rebuilds only when data has loaded and the adult or hidden-category settings changed since
     * the last rebuild. In guide mode OFF hides the preview area and gives the detail two lines.
     * In list mode the preview is reselected unless playback opened less than 10 seconds ago.
     */
    override fun onResume() { super.onResume(); val hidesAdultNow = ContentGuard.hidesAdult(this); val hiddenSetNow = CategoryPrefs.hiddenIds(this, "live"); if (allChannels.isNotEmpty() && parentalShown != null && (parentalShown != hidesAdultNow || hiddenShown != hiddenSetNow)) { rebuildCategories(); applyFilters() }; if (guideMode) { val off = PlayerPreferences.livePreviewMode(this) == LivePreviewMode.OFF; viewBinding.guideHeader.g431Preview.visibility = if (off) View.GONE else View.VISIBLE; viewBinding.guideHeader.detail.maxLines = if (off) 2 else 1; guideResumed = true; grid?.resume(); return }; if (!(lastPlaybackOpenedAt != null && SystemClock.elapsedRealtime() - lastPlaybackOpenedAt!! < PREVIEW_RESUME_GAP_MS)) selectedChannel?.let(::selectForPreview) }
    /**
     * Only the old and new rows rebind when the selection changes. Any running preview is stopped,
     * the logo loads at 320×200, and the action buttons are enabled.
     */
    private fun asMedia(channel: Channel) = MediaItemX(channel.id, channel.name, channel.logo, channel.categoryId, MediaKind.LIVE); private fun selectForPreview(channel: Channel) { val previous = selectedChannel?.id; selectedChannel = channel; if (previous != channel.id) { shownChannels.indexOfFirst { it.id == previous }.takeIf { it >= 0 }?.let(channelAdapter::notifyItemChanged); shownChannels.indexOfFirst { it.id == channel.id }.takeIf { it >= 0 }?.let(channelAdapter::notifyItemChanged) }; viewBinding.previewName.text = channel.name; stopPreviewPlayback(); viewBinding.previewLogo.visibility = View.VISIBLE; Coil.imageLoader(viewBinding.previewLogo.context).enqueue(ImageRequest.Builder(viewBinding.previewLogo.context).data(channel.logo).target(viewBinding.previewLogo).size(320, 200).build()); viewBinding.btnWatch.isEnabled = true; viewBinding.btnFavorite.isEnabled = true; viewBinding.btnPreview.isEnabled = true; updateFavorite(channel); previewJob?.cancel(); previewEpgJob?.cancel(); selectedEpgText = ""; viewBinding.previewEpg.visibility = View.GONE
            // Guide mode stops here, with no EPG lookup and no auto preview.
            if (guideMode) { return }
            // The EPG lookup waits 1.2 seconds, runs only while the list has focus (or on compact
            // touch) and rechecks the selection afterwards. Example: a 60-minute program that is
            // 15 minutes in shows 25. The duration is at least 1 ms and elapsed time is clamped.
            previewEpgJob = lifecycleScope.launch { delay(PREVIEW_DELAY_MS); if (selectedChannel?.id != channel.id || (!compactTouch && !viewBinding.list.hasFocus())) return@launch; val (now, next) = EpgRepository.currentNext(channel.id); if (selectedChannel?.id != channel.id) return@launch; selectedEpgText = (now?.title?.takeIf { it.isNotBlank() }?.let { getString(R.string.program_now, it) }).orEmpty(); if (now == null || now.title.isNullOrBlank()) viewBinding.previewEpg.visibility = View.GONE else { viewBinding.previewNowTitle.text = now.title; viewBinding.previewNowTime.text = programTime(now); val duration = maxOf(now.endMs - now.startMs, 1L); val elapsed = (System.currentTimeMillis() - now.startMs).coerceIn(0L, duration); viewBinding.previewNowProgress.progress = (elapsed * 100 / duration).toInt(); viewBinding.previewNext.visibility = if (next?.title.isNullOrBlank()) View.GONE else View.VISIBLE; next?.takeIf { !it.title.isNullOrBlank() }?.let { viewBinding.previewNext.text = getString(R.string.epg_next_line, it.title, clock(it.startMs)) }; viewBinding.previewEpg.visibility = View.VISIBLE } }
            // The preview mode decides whether the preview button shows and whether a preview
            // auto-starts after the same 1.2-second focus check.
            when (PlayerPreferences.livePreviewMode(this)) { LivePreviewMode.OFF -> { viewBinding.btnPreview.visibility = View.GONE; viewBinding.previewNote.setText(R.string.preview_disabled) }; LivePreviewMode.MANUAL -> { viewBinding.btnPreview.visibility = View.VISIBLE; viewBinding.previewNote.setText(R.string.preview_tap_to_start) }; LivePreviewMode.AUTOMATIC -> { viewBinding.btnPreview.visibility = View.GONE; viewBinding.previewNote.setText(R.string.preview_muted); previewJob = lifecycleScope.launch { delay(PREVIEW_DELAY_MS); if (selectedChannel?.id == channel.id && (compactTouch || viewBinding.list.hasFocus())) startPreview(channel) } } } }
    /**
     * Integer minutes left. Example: ending in 90.5 minutes shows 90. Values outside 1–600 use the
     * "soon" text.
     */
    private fun programTime(program: EpgProgram): String { val start = clock(program.startMs); val end = clock(program.endMs); val minutes = ((program.endMs - System.currentTimeMillis()) / 60_000).toInt(); return if (minutes in 1..600) getString(R.string.epg_time_left, start, end, minutes) else getString(R.string.epg_time_soon, start, end) }
    /**
     * Uses the device's 12/24-hour time format.
     */
    private fun clock(value: Long) = DateFormat.getTimeFormat(this).format(Date(value)); private fun updateFavorite(channel: Channel) { viewBinding.btnFavoriteLabel.setText(if (Favorites.has(this, asMedia(channel))) R.string.fav_remove_short else R.string.fav_add_short) }

    private fun load(force: Boolean = false) {
        // A new load cancels the one in flight.
        liveLoadJob?.cancel(); viewBinding.status.visibility = View.VISIBLE; viewBinding.status.text = getString(R.string.loading_channels)
        liveLoadJob = lifecycleScope.launch {
            // The session snapshot lets later checks detect a profile switch during the network
            // calls.
            val snapshot = Session.snapshot(); val request = CatalogRequest(applicationContext, snapshot.profileId, force)
            var server = snapshot.server
            var channels = XtreamApi.channelsResult(server, snapshot.user, snapshot.pass, request).items
            // empty list from an unavailable server: try a verified alternative server of the same service
            if (channels.isEmpty() && !PanelGuard.isBlocked(server) && ServerConfig.activeUnavailable(server, snapshot.user, snapshot.pass)) {
                val profile = ServiceProfiles.all(this@ChannelsActivity).firstOrNull { it.id == snapshot.profileId }
                var verifiedChannels: List<Channel>? = null
                // The candidate check keeps the channels from the server that passes, so they are
                // not fetched a second time.
                val alternate = if (profile == null) null else ServerConfig.findVerifiedAlternative(this@ChannelsActivity, snapshot.user, snapshot.pass, profile.serviceType, server) { candidate ->
                    val found = XtreamApi.channelsResult(candidate, snapshot.user, snapshot.pass, request).items
                    if (found.isNotEmpty()) verifiedChannels = found
                    found.isNotEmpty()
                }
                // Switches only when both the server and its channels exist, and saves the new
                // server to the profile.
                if (alternate != null && verifiedChannels != null) { server = alternate; ServiceProfiles.updateServer(this@ChannelsActivity, snapshot.profileId, alternate); channels = verifiedChannels!! }
            }
            if (channels.isNotEmpty()) {
                // If the profile changed during the calls, the results are dropped.
                if (Session.profileId != snapshot.profileId) return@launch
                val categoryResult = XtreamApi.categoriesResult(server, snapshot.user, snapshot.pass, request)
                // When categoriesResult is not successful, the plain categories call is used on
                // the IO dispatcher.
                val directCategories = if (categoryResult.successful) categoryResult.items else withContext(Dispatchers.IO) { XtreamApi.categories(server, snapshot.user, snapshot.pass, request) }
                if (Session.profileId != snapshot.profileId) return@launch
                // The cache is saved for later runs that come back empty.
                withContext(Dispatchers.IO) { LiveChannelCache.remember(snapshot.profileId, server, LiveChannelCache.Bundle(channels, directCategories)) }
                renderLiveData(channels, directCategories); viewBinding.status.visibility = View.GONE
            } else {
                // With no channels from any server, the cached bundle for this snapshot is used.
                val bundle = withContext(Dispatchers.IO) { LoadStaleBundle(this@ChannelsActivity, snapshot).run() }
                if (Session.profileId != snapshot.profileId) return@launch
                // Without cached channels the "no channels" status stays visible and nothing is
                // rendered.
                if (bundle == null || bundle.channels.isEmpty()) { viewBinding.status.setText(R.string.no_channels); return@launch }
                renderLiveData(bundle.channels, bundle.categories); viewBinding.status.visibility = View.GONE
            }
        }
    }
    private suspend fun renderLiveData(channels: List<Channel>, categories: List<Category>) {
        // Counting runs on the Default dispatcher. Keys are category ids, and channels sharing a
        // category add up.
        val counts = withContext(Dispatchers.Default) { channels.groupingBy { c -> c.categoryId }.eachCount() }
        // Counts per category only the channels whose own name is blocked, for the subtraction in
        // shownCount and rebuildCategories.
        val adultCounts = withContext(Dispatchers.Default) { channels.filter { ContentGuard.blocksCategoryName(this@ChannelsActivity, it.name) }.groupingBy { c -> c.categoryId }.eachCount() }
        // liveCategories must be set before rebuildCategories, which reads it.
        ContentGuard.remember(this@ChannelsActivity, MediaKind.LIVE, categories); liveCategories = categories
        // Order matters: fields first, then categories, then filtering, because each step reads
        // what the previous one wrote.
        allChannels = channels; categoryCounts.clear(); categoryCounts.putAll(counts); adultLooseCounts.clear(); adultLooseCounts.putAll(adultCounts); rebuildCategories(); applyFilters(guideMode)
    }

    companion object {
        /**
         * Intent extra key that switches the activity into guide mode.
         */
        private const val GUIDE = "guideTab"

        /**
         * Only this factory sets the guide flag. A plain intent opens the live list.
         */
        fun guideIntent(context: Context): Intent = Intent(context, ChannelsActivity::class.java).putExtra(GUIDE, true)
    }
}

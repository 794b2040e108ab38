/*
 * Plays two live channels side by side: a main player with audio and a muted, video-only secondary
 * player. Each is an ExoPlayer built by createPlayer with its own PlaybackBuffers.Multiview load
 * control, tracked in playerBuffers. Channels and visible categories load off the main thread in
 * onCreate, and the main stream starts once a channel is known and the activity is running. The
 * secondary is offered only after the main reaches STATE_READY with a format that fits two
 * decoders. A repeating monitor, the playback listeners and onTrimMemory drop the secondary when
 * memory or buffering goes bad, and stream errors fall back from m3u8 to ts. stopPlayback runs
 * from onStop and before every navigation, clearing the handler and releasing both players, so
 * onStart has to start the main player again.
 */
package com.brabevex.player

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.activity.addCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.brabevex.player.databinding.ActivityMultiviewBinding
import com.brabevex.player.ui.FocusEffects
import com.brabevex.player.ui.ResponsiveUi
import com.brabevex.player.ui.TvKeyboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(UnstableApi::class)
class MultiviewActivity : LocalizedActivity() {
    private lateinit var binding: ActivityMultiviewBinding
    /**
     * Taken only after Session.restore succeeds; every stream URL is built from its server, user
     * and pass.
     */
    private lateinit var credentials: ServiceCredentials
    /**
     * Main-thread handler shared by the monitor and restartMain's delayed start; stopPlayback and
     * a main-channel pick clear all of its callbacks at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Filled by onCreate and loadChannels; the picker filters this list and uses categories only
     * to build the spinner.
     */
    private var channels: List<Channel> = emptyList()
    private var categories: List<Category> = emptyList()
    /**
     * Set from the streamId extra or the main picker, and exchanged with secondChannel by swap.
     */
    private var mainChannel: Channel? = null
    private var secondChannel: Channel? = null
    /**
     * Null whenever no main stream exists; startMain refuses to build another while this is set.
     */
    private var mainPlayer: ExoPlayer? = null
    private var secondPlayer: ExoPlayer? = null
    /**
     * Keyed by player so swap can flip each load control's secondary setting; releasePlayer
     * removes the entry before releasing the player.
     */
    private val playerBuffers = mutableMapOf<ExoPlayer, PlaybackBuffers.Multiview>()
    private var picker: androidx.appcompat.app.AlertDialog? = null
    /**
     * Elapsed-realtime start of the secondary's current buffering spell, or 0 when it is not
     * buffering; the monitor compares it against 25 seconds.
     */
    private var bufferingSince = 0L
    /**
     * Same for the main player, checked against 15 seconds, and it also only closes the secondary.
     */
    private var primaryBufferingSince = 0L
    /**
     * True between onStart and stopPlayback; the monitor, the listeners and the start paths return
     * early while it is false.
     */
    private var running = false
    /**
     * Set while restartMain's delayed start is queued, so another error in that second does not
     * queue a second start.
     */
    private var pendingStart = false
    /**
     * Skips the account warning in chooseSecond; seeded from the confirmedMultiview extra and set
     * once the user accepts.
     */
    private var confirmedSecond = false
    /**
     * Format passed to XtreamApi.streamUrl; it starts as m3u8, becomes ts after a playback error,
     * and swap exchanges it with secondaryFormat.
     */
    private var primaryFormat = "m3u8"
    private var secondaryFormat = "m3u8"

    /** Cierra el segundo stream si falta memoria o si alguno de los dos lleva demasiado tiempo cargando. */
    private val monitor = object : Runnable {
        override fun run() {
            if (!running) return
            // Acts only while a secondary exists; e.g. a secondary buffering since 30 s ago gives
            // 30_000 > 25_000 and is closed, while a main that has buffered for 10 s is left until
            // it passes 15 s.
            if (secondPlayer != null && (
                    !MultiviewGuard.memoryAllows(this@MultiviewActivity) ||
                        bufferingSince > 0L && SystemClock.elapsedRealtime() - bufferingSince > 25_000L ||
                        primaryBufferingSince > 0L && SystemClock.elapsedRealtime() - primaryBufferingSince > 15_000L
                    )
            ) closeSecond(R.string.multiview_second_failed)
            // Reposts itself every 5 s; once running is false the early return ends the chain.
            handler.postDelayed(this, 5_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no restored session there are no credentials, so the activity finishes before
        // inflating; onStart, onTrimMemory and stopPlayback check binding for this case.
        if (!Session.restore(this)) { finish(); return }
        credentials = Session.snapshot()
        confirmedSecond = intent.getBooleanExtra("confirmedMultiview", false)
        binding = ActivityMultiviewBinding.inflate(layoutInflater).also { setContentView(it.root) }

        // Controls unlock as state allows: mvChooseMain after channels load, mvChoose when the
        // main player reaches STATE_READY, and swap and close when a secondary opens.
        binding.mvChoose.isEnabled = false
        binding.mvSwap.isEnabled = false
        binding.mvClose.isEnabled = false
        binding.mvChooseMain.isEnabled = false
        binding.mvSelected.isSelected = true
        binding.mainLabel.visibility = View.GONE
        binding.secondLabel.visibility = View.GONE
        // Tapping the empty second frame picks a main channel first if there is none, otherwise
        // goes through the same checks as the choose button.
        binding.secondFrame.setOnClickListener { if (mainChannel == null) showChannelPicker(true) else chooseSecond() }
        listOf(
            binding.mvHome, binding.mvLive, binding.navGuide, binding.mvMovies, binding.mvSeries,
            binding.mvChooseMain, binding.mvChoose, binding.mvSwap, binding.mvClose,
            binding.mvExit, binding.navFav, binding.navSearch, binding.navSettings, binding.navRefresh,
            binding.navProfile, binding.btnLogout,
        ).forEach { FocusEffects.applySubtle(it) }
        binding.mvChooseMain.setOnClickListener { showChannelPicker(true) }
        binding.mvHome.setOnClickListener { openHome("home") }
        binding.mvMovies.setOnClickListener { openCatalog("movies") }
        binding.mvSeries.setOnClickListener { openCatalog("series") }
        binding.navGuide.setOnClickListener { startActivity(ChannelsActivity.guideIntent(this)) }
        ResponsiveUi.compactTopBar(
            this, binding.topNavigation,
            listOf(
                binding.mvHome, binding.mvLive, binding.navGuide, binding.mvMovies, binding.mvSeries,
                binding.navFav, binding.mvSelected,
            ),
        )
        // Playback is stopped before leaving, since this activity finishes and the channel list is
        // brought back with CLEAR_TOP.
        binding.mvLive.setOnClickListener { stopPlayback(); startActivity(Intent(this, ChannelsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); finish() }
        binding.mvChoose.setOnClickListener { chooseSecond() }
        binding.navFav.setOnClickListener { openCatalog("favorites") }
        binding.navSearch.setOnClickListener { openCatalog("search") }
        binding.navSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.navProfile.setOnClickListener { startActivity(Intent(this, ServicesActivity::class.java)) }
        binding.navRefresh.setOnClickListener { Toast.makeText(this, R.string.refreshing, Toast.LENGTH_SHORT).show(); loadChannels() }
        // Logging out stops playback and clears the session before restarting at login in a fresh
        // task.
        binding.btnLogout.setOnClickListener {
            AlertDialog.Builder(this).setMessage(R.string.logout_confirm)
                .setPositiveButton(R.string.yes) { _, _ -> stopPlayback(); Session.clear(this); startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish() }
                .setNegativeButton(R.string.no, null).show()
        }
        binding.mvSwap.setOnClickListener { swap() }
        KidsMode.decorateTopBar(this)
        binding.mvClose.setOnClickListener { closeSecond() }
        binding.mvExit.setOnClickListener {
            // mainChannel is read before stopPlayback; the current main channel then continues in
            // PlayerActivity, and with no main the activity just finishes.
            val main = mainChannel
            stopPlayback()
            if (main != null) startActivity(Intent(this, PlayerActivity::class.java).putExtra("streamId", main.id).putExtra("name", main.name).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
        onBackPressedDispatcher.addCallback(this) { stopPlayback(); finish() }

        // Runs on Dispatchers.IO: categories drops hidden ids and blocked names, and channels
        // comes from ContentGuard.visibleChannels.
        lifecycleScope.launch {
            channels = withContext(Dispatchers.IO) {
                val bundle = LiveChannelCache.loadBundle(this@MultiviewActivity, credentials.profileId)
                val hidden = CategoryPrefs.hiddenIds(this@MultiviewActivity, "live")
                categories = bundle.categories.filter {
                    it.id !in hidden && !ContentGuard.blocksCategoryName(this@MultiviewActivity, it.name)
                }
                ContentGuard.visibleChannels(this@MultiviewActivity, bundle)
            }
            // A missing or unknown streamId extra leaves mainChannel null, and the user is pointed
            // to the main picker instead.
            mainChannel = channels.firstOrNull { it.id == intent.getStringExtra("streamId") }
            binding.mvChooseMain.isEnabled = channels.isNotEmpty()
            // startMain runs here only if onStart has already set running; otherwise onStart
            // starts it once mainChannel is known.
            if (mainChannel == null) {
                status(if (channels.isEmpty()) R.string.multiview_empty else R.string.multiview_start_help)
                binding.mvChooseMain.requestFocus()
            } else if (running) startMain()
        }
    }

    override fun onStart() {
        super.onStart()
        // Skipped when onCreate finished early without inflating.
        if (!::binding.isInitialized) return
        running = true
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView)
            .hide(WindowInsetsCompat.Type.systemBars())
        if (mainChannel != null && mainPlayer == null) startMain()
        // stopPlayback in onStop removes all callbacks, so each start begins a new monitor chain.
        handler.postDelayed(monitor, 5_000L)
    }

    /**
     * Returns while stopped or when a main player already exists, and needs mainChannel. It hides
     * the status text, binds the new player to mainVideo, starts it and moves focus to the
     * second-stream button.
     */
    private fun startMain() {
        if (!running || mainPlayer != null) return
        val main = mainChannel ?: return
        binding.mainLabel.text = getString(R.string.multiview_audio_label, main.name)
        binding.mainLabel.visibility = View.VISIBLE
        binding.mvStatus.visibility = View.GONE
        mainPlayer = createPlayer(main, false, primaryFormat)
        binding.mainVideo.player = mainPlayer
        mainPlayer?.prepare()
        mainPlayer?.play()
        binding.mvChoose.requestFocus()
    }

    /**
     * Builds one player for a channel and format: HTTP with cross-protocol redirects and 10 s
     * connect / 15 s read timeouts, decoder fallback on, and a Multiview load control registered
     * in playerBuffers. applyRole sets volume and track limits before the media item is set. The
     * listener decides what to do by comparing the player with the current mainPlayer and
     * secondPlayer fields, so after swap the same listener follows the player into its new role.
     */
    private fun createPlayer(channel: Channel, secondary: Boolean, format: String): ExoPlayer {
        val http = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10_000).setReadTimeoutMs(15_000)
            .setUserAgent("Novera-Player/4.3.2")
        val multiviewBuffers = PlaybackBuffers.Multiview(this, secondary)
        val player = ExoPlayer.Builder(this, DefaultRenderersFactory(this).setEnableDecoderFallback(true))
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(this, http)
                )
            )
            .setLoadControl(multiviewBuffers)
            .build()
        playerBuffers[player] = multiviewBuffers
        applyRole(player, secondary)
        player.setMediaItem(MediaItem.fromUri(
            XtreamApi.streamUrl(credentials.server, credentials.user, credentials.pass, channel.id, format),
        ))
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                if (!running) return
                // A player that is neither the current main nor the secondary matches no branch
                // and is ignored.
                when (player) {
                    secondPlayer -> {
                        // Captured first because closeSecond clears secondChannel.
                        val second = secondChannel
                        // An m3u8 secondary that fails for any reason other than decoder init is
                        // reopened once as ts; a ts failure or decoder init failure closes it with
                        // a toast.
                        if (secondaryFormat == "m3u8" && second != null && error.errorCode != PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) {
                            closeSecond()
                            openSecond(second, "ts")
                        } else closeSecond(R.string.multiview_second_failed)
                    }
                    // On a main failure the secondary is dropped first; if one existed the main
                    // restarts in the same format, otherwise an m3u8 main retries as ts and a ts
                    // main shows the failure status.
                    mainPlayer -> { val hadSecond = secondPlayer != null; closeSecond(if (hadSecond) R.string.multiview_second_failed else null); if (hadSecond) restartMain() else if (primaryFormat == "m3u8") { primaryFormat = "ts"; restartMain() } else status(R.string.multiview_primary_failed) }
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (!running || player != mainPlayer && player != secondPlayer) return
                if (player == secondPlayer) {
                    // Every state change stamps or clears the clock, so only an unbroken buffering
                    // spell counts toward the monitor's limit.
                    bufferingSince = if (state == Player.STATE_BUFFERING) SystemClock.elapsedRealtime() else 0L
                    player.videoFormat?.let {
                        // A secondary that turns out larger than 1920x1080, e.g. 3840x2160, is
                        // closed as a decoder limit.
                        if (state == Player.STATE_READY && (it.width > 1920 || it.height > 1080)) {
                            closeSecond(R.string.multiview_decoder_limit)
                        }
                    }
                    if (state == Player.STATE_ENDED) closeSecond(R.string.multiview_second_failed)
                } else {
                    // The main player's clock works the same way, reset on each state change.
                    primaryBufferingSince = if (state == Player.STATE_BUFFERING) SystemClock.elapsedRealtime() else 0L
                    when (state) {
                        // Reaching READY is what enables choosing a second stream.
                        Player.STATE_READY -> binding.mvChoose.isEnabled = true
                        // A main stream that ends is handled like a main error, except that no ts
                        // retry happens here.
                        Player.STATE_ENDED -> { val hadSecond = secondPlayer != null; closeSecond(if (hadSecond) R.string.multiview_second_failed else null); if (hadSecond) restartMain() else status(R.string.multiview_primary_failed) }
                    }
                }
            }

        })
        return player
    }

    /**
     * Releases the main player at once and builds a fresh one 1 second later through the handler,
     * keeping the current primaryFormat.
     */
    private fun restartMain() {
        if (!running || pendingStart) return
        binding.mvChoose.isEnabled = false
        val old = mainPlayer
        mainPlayer = null
        binding.mainVideo.player = null
        releasePlayer(old)
        pendingStart = true
        handler.postDelayed({ pendingStart = false; startMain() }, 1_000L)
    }

    /**
     * Checks in order: main is READY, memory allows, the video mime is known, the size fits
     * 1920x1080 and MultiviewGuard.supportsTwoDecoders accepts the mime. Only then does it show
     * the one-time account warning, or go straight to the secondary picker once that is confirmed.
     */
    private fun chooseSecond() {
        if (!running) return
        val player = mainPlayer ?: return
        if (player.playbackState != Player.STATE_READY) return
        if (!MultiviewGuard.memoryAllows(this)) { status(R.string.multiview_low_memory); return }
        val mime = player.videoFormat?.sampleMimeType
        val format = player.videoFormat
        // A null videoFormat gives a null mime and is rejected before the size defaults of 0
        // matter.
        if (mime == null || (format?.width ?: 0) > 1920 || (format?.height ?: 0) > 1080 || !MultiviewGuard.supportsTwoDecoders(mime)) {
            status(R.string.multiview_decoder_limit)
            return
        }
        if (!confirmedSecond) {
            AlertDialog.Builder(this)
                .setTitle(R.string.nav_multiview)
                .setMessage(R.string.multiview_account_warning)
                .setPositiveButton(R.string.yes) { _, _ -> confirmedSecond = true; showChannelPicker(false) }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }
        showChannelPicker(false)
    }

    /**
     * Builds a dialog with a search field, a category spinner and a channel list; primary picks
     * the main channel, otherwise the secondary. The channel in the other role is excluded, so
     * both frames never show the same id.
     */
    private fun showChannelPicker(primary: Boolean) {
        if (!running) return
        val excludedId = if (primary) secondChannel?.id else mainChannel?.id
        val originalCandidates = channels.filter { it.id != excludedId }
        // status returns Unit, so returning its result just ends the method after showing the
        // empty message.
        if (originalCandidates.isEmpty()) return status(R.string.multiview_empty)
        val context = this
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val search = EditText(context).apply { hint = getString(R.string.multiview_search); setSingleLine(true) }
        val listView = ListView(context).apply {
            isFocusableInTouchMode = true
            setSelector(R.drawable.nav_item_focus)
        }
        val categorySpinner = Spinner(context)
        // Only categories that hold at least one candidate are offered, after an all-categories
        // entry whose empty id means no category filter.
        val categoryIds = originalCandidates.map { it.categoryId }.toHashSet()
        val categoryOptions = listOf(Category("", getString(R.string.all_categories))) +
            categories.filter { it.id in categoryIds }
        categorySpinner.contentDescription = getString(R.string.multiview_category)
        categorySpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, categoryOptions.map { it.name })
        var selectedCategoryId = ""
        var candidates = originalCandidates
        val adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, candidates.map { it.name }.toMutableList())
        listView.adapter = adapter
        layout.addView(search)
        layout.addView(categorySpinner)
        // Capped at 35% of the screen height; e.g. a 1080 px tall display caps it at 378 px when
        // the dimension is larger.
        val pickerHeight = minOf(
            resources.getDimensionPixelSize(R.dimen.multiview_picker_height),
            resources.displayMetrics.heightPixels * 35 / 100,
        )
        layout.addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pickerHeight))
        picker = AlertDialog.Builder(context)
            .setTitle(if (primary) R.string.multiview_choose_main else R.string.multiview_second)
            .setView(layout)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Rebuilds candidates from the unfiltered list each time, requiring the selected category
        // (when not blank) and a case-insensitive name match. candidates and the adapter keep the
        // same order, so a clicked position maps back to the right channel.
        fun filter() {
            candidates = originalCandidates.filter {
                (selectedCategoryId.isBlank() || it.categoryId == selectedCategoryId) &&
                    it.name.contains(search.text.toString(), ignoreCase = true)
            }
            adapter.clear(); adapter.addAll(candidates.map { it.name }); adapter.notifyDataSetChanged()
        }
        // One shared Runnable, so a pending filter can be cancelled by identity.
        val runnable = Runnable { filter() }
        categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedCategoryId = categoryOptions[position].id; filter()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Debounces typing: each change cancels the pending filter and schedules it again
                // 220 ms later.
                search.removeCallbacks(runnable); search.postDelayed(runnable, 220L)
            }
        })
        listView.setOnItemClickListener { _, _, position, _ ->
            val selected = candidates.getOrNull(position) ?: return@setOnItemClickListener
            picker?.dismiss(); picker = null
            // Replacing the main releases the old player and resets the format to m3u8. All
            // handler callbacks, including a queued restart, are cleared before the monitor is
            // re-posted and the new channel starts; an open secondary is kept.
            if (primary) {
                binding.mvChoose.isEnabled = false
                val oldMain = mainPlayer
                mainPlayer = null
                binding.mainVideo.player = null
                releasePlayer(oldMain)
                mainChannel = selected
                primaryFormat = "m3u8"
                handler.removeCallbacksAndMessages(null)
                pendingStart = false
                handler.postDelayed(monitor, 5_000L)
                startMain()
            } else openSecond(selected)
        }
        picker?.show()
        picker?.let(TvKeyboard::hook)
        picker?.window?.setBackgroundDrawableResource(R.drawable.glass_surface)
        // The soft keyboard stays hidden so focus lands on the list rather than the search field.
        picker?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        listView.requestFocus()
    }

    /**
     * Refused while stopped, when MultiviewPolicy.mayAdd rejects the pair (an empty string stands
     * in for a missing main id), or on low memory. Any existing secondary is closed first, so at
     * most one secondary player exists.
     */
    private fun openSecond(channel: Channel, format: String = "m3u8") {
        if (!running) return
        if (!MultiviewPolicy.mayAdd(mainChannel?.id ?: "", channel.id)) return
        if (!MultiviewGuard.memoryAllows(this)) { status(R.string.multiview_low_memory); return }
        closeSecond()
        binding.mvStatus.visibility = View.GONE
        secondChannel = channel; secondaryFormat = format
        secondPlayer = createPlayer(channel, true, format)
        binding.secondVideo.player = secondPlayer
        binding.secondLabel.text = getString(R.string.multiview_secondary, channel.name)
        binding.secondLabel.visibility = View.VISIBLE
        binding.secondFrame.visibility = View.VISIBLE
        binding.secondVideo.visibility = View.VISIBLE
        binding.secondEmpty.visibility = View.GONE
        binding.mvSwap.isEnabled = true
        binding.mvClose.isEnabled = true
        secondPlayer?.prepare()
        secondPlayer?.play()
        // Focus moves to swap, which is enabled just above.
        binding.mvSwap.requestFocus()
    }

    /**
     * The secondary is muted both by volume and by disabling its audio tracks; text tracks are off
     * for both roles.
     */
    private fun applyRole(player: ExoPlayer, secondary: Boolean) {
        player.volume = if (secondary) 0f else 1f
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, secondary)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            // El secundario se limita a 480p; el principal, a 1080p.
            .setMaxVideoSize(if (secondary) 854 else 1920, if (secondary) 480 else 1_080).build()
    }

    /**
     * Ignores null, and drops the playerBuffers entry so the map holds only live players.
     */
    private fun releasePlayer(player: ExoPlayer?) {
        player ?: return
        playerBuffers.remove(player)
        player.release()
    }

    /**
     * Needs both players and a READY secondary. The two players keep running; only the references,
     * view bindings, load-control role, audio role, labels and formats change places.
     */
    private fun swap() {
        val primary = mainPlayer ?: return; val secondary = secondPlayer ?: return
        if (secondary.playbackState != Player.STATE_READY) return
        // Both are muted first; applyRole then turns volume back to 1 only on the new main.
        primary.volume = 0f; secondary.volume = 0f
        // Both views are detached before they are bound again crosswise.
        binding.mainVideo.player = null
        binding.secondVideo.player = null
        val previousPrimary = mainChannel
        mainChannel = secondChannel
        secondChannel = previousPrimary
        mainPlayer = secondary
        secondPlayer = primary
        playerBuffers[primary]?.secondary = true
        playerBuffers[secondary]?.secondary = false
        applyRole(primary, true); applyRole(secondary, false)
        binding.mainVideo.player = secondary
        binding.secondVideo.player = primary
        binding.mainLabel.text = getString(R.string.multiview_audio_label, mainChannel?.name)
        binding.mainLabel.visibility = View.VISIBLE
        binding.secondLabel.text = getString(R.string.multiview_secondary, secondChannel?.name)
        binding.secondLabel.visibility = View.VISIBLE
        // The buffering clocks belong to the old roles, so both restart at 0 until the next state
        // change stamps them.
        bufferingSince = 0L
        primaryBufferingSince = 0L
        // Formats follow their players, so a later error on either one retries with the right
        // format.
        val oldPrimaryFormat = primaryFormat
        primaryFormat = secondaryFormat
        secondaryFormat = oldPrimaryFormat
    }

    /**
     * Resets the second frame, the swap and close buttons and the buffering clock even when no
     * secondary exists, since releasePlayer ignores null. Focus moves to mvChoose only if it sat
     * on a button being disabled, and a toast appears only when a message id is given.
     */
    private fun closeSecond(message: Int? = null) {
        val old = secondPlayer
        secondPlayer = null; secondChannel = null; bufferingSince = 0L
        binding.secondVideo.player = null; binding.secondVideo.visibility = View.GONE
        binding.secondEmpty.visibility = View.VISIBLE; binding.secondLabel.visibility = View.GONE
        releasePlayer(old)
        binding.mvSwap.isEnabled = false; binding.mvClose.isEnabled = false
        if (binding.mvSwap.hasFocus() || binding.mvClose.hasFocus()) binding.mvChoose.requestFocus()
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Also re-shows the status view that startMain and openSecond hide.
     */
    private fun status(message: Int) { binding.mvStatus.setText(message); binding.mvStatus.visibility = View.VISIBLE }

    /**
     * Repeats onCreate's load for the refresh button but only updates channels, categories and the
     * main-picker button; the running streams and mainChannel are left as they are.
     */
    private fun loadChannels() {
        lifecycleScope.launch {
            channels = withContext(Dispatchers.IO) {
                val bundle = LiveChannelCache.loadBundle(this@MultiviewActivity, credentials.profileId)
                val hidden = CategoryPrefs.hiddenIds(this@MultiviewActivity, "live")
                categories = bundle.categories.filter {
                    it.id !in hidden && !ContentGuard.blocksCategoryName(this@MultiviewActivity, it.name)
                }
                ContentGuard.visibleChannels(this@MultiviewActivity, bundle)
            }
            binding.mvChooseMain.isEnabled = channels.isNotEmpty()
        }
    }

    /**
     * Stops playback before the catalog is brought to the top with CLEAR_TOP and this activity
     * finishes.
     */
    private fun openCatalog(mode: String) {
        stopPlayback()
        startActivity(Intent(this, CatalogActivity::class.java).putExtra("mode", mode).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    /**
     * Same pattern for home, passing the mode as contentMode.
     */
    private fun openHome(mode: String) {
        stopPlayback()
        startActivity(Intent(this, HomeActivity::class.java).putExtra("contentMode", mode).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (!::binding.isInitialized) return
        // Only while the screen is running low with a second stream open; once hidden, onStop
        // releases both players anyway.
        if (secondPlayer != null && (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL)) {
            closeSecond(R.string.multiview_second_failed)
        }
    }

    /**
     * Clears running first so listener callbacks fired while the players are released do nothing.
     * It also drops the monitor, any queued restart and the picker before releasing both players.
     * The binding check lets it run after an early finish in onCreate.
     */
    private fun stopPlayback() {
        running = false
        handler.removeCallbacksAndMessages(null)
        pendingStart = false
        picker?.dismiss(); picker = null
        if (!::binding.isInitialized) return
        closeSecond()
        val primary = mainPlayer
        mainPlayer = null
        binding.mainVideo.player = null
        releasePlayer(primary)
        binding.mvChoose.isEnabled = false
    }

    /**
     * Everything is released on stop, and onStart rebuilds the main player from mainChannel.
     */
    override fun onStop() { stopPlayback(); super.onStop() }
}

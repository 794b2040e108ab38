/*
 * Full-screen player for live channels (extra streamId) and for movies and episodes (extras vodId,
 * ext, kind). A live channel plays along Live43Route's order, starting at the route remembered for
 * it, and falls back to the next route when a stream fails before it plays; the route that plays is
 * stored again. Once a stream has played, cuts, stalls (LiveHealth) and ended streams go through
 * recovery: a delay from LiveRecoveryPolicy, a reopen allowed by LiveReopenBudget, or a wait for
 * the link (Live43Link) while offline. VOD resumes from PlaybackProgress unless startOver is set,
 * saves its position and WatchHistory while playing, tries VLC once when media3 fails under the
 * automatic engine (ContentEngineMemory remembers it), and offers the next episode from nextQueue
 * or the sorted episode list. media3 runs with PlaybackBuffers and, for VOD, VodRewind; VLC plays
 * on the VLCVideoLayout. Players are released in onStop and opened again in onStart.
 */
package com.brabevex.player

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.brabevex.player.databinding.ActivityPlayerBinding
import com.brabevex.player.tools43.Tools43
import com.brabevex.player.ui.FocusEffects
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia
import java.util.Locale

/**
 * Opting in to media3's unstable API lets the class use members media3 marks unstable, such as the
 * analytics listener that feeds the rate shown in details and the decoder counters that
 * checkHealth reads.
 */
@OptIn(UnstableApi::class)
class PlayerActivity : LocalizedActivity() {
    /**
     * Bound only after the session check and the restored-live redirect have passed, so onStart,
     * onStop, onDestroy and onKeyDown first test isInitialized and do nothing for an activity that
     * finished early in onCreate.
     */
    internal lateinit var b: ActivityPlayerBinding
    /**
     * Taken once in onCreate; every stream and VOD URL, the connection dialog and the route keys
     * read this copy.
     */
    private lateinit var credentials: ServiceCredentials
    /**
     * Main-looper handler that carries tick, reopen, the countdown and the overlay timers; onStop
     * clears all of them with one removeCallbacksAndMessages call.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** The live channel playing, or null for VOD; the mini guide and Tools43 read it. */
    internal var streamId: String? = null
    /**
     * Backing list of miniGuideAdapter; the adapter holds this same list instance, so it is
     * refilled in place rather than replaced.
     */
    internal val guideItems = mutableListOf<Channel>()
    internal lateinit var miniGuideAdapter: ChannelAdapter

    /**
     * Set from the "kind" extra in onCreate: "movie" and "series" pick those kinds, any other
     * value or none means a live channel.
     */
    private var kind = MediaKind.LIVE
    private val live get() = kind == MediaKind.LIVE
    private var name = ""
    /**
     * Identity of the VOD item playing; playEpisode replaces vodId, ext and name for each new
     * episode, while image and seriesId stay for the whole series.
     */
    private var vodId = ""
    private var ext = ""
    private var image = ""
    private var seriesId = ""

    /**
     * open always calls release before building a player, so at most one of exo and vlc is set at
     * a time; position, duration and isPlaying rely on that when they try exo first and vlc
     * second.
     */
    private var exo: ExoPlayer? = null
    /**
     * Set only when openExo wraps the HTTP source for an accepted VOD item; release closes and
     * clears it.
     */
    private var rewind: VodRewind? = null
    /**
     * The LibVLC instance outlives each MediaPlayer: openVlc reuses it on every open and only
     * onDestroy releases it.
     */
    private var libVlc: LibVLC? = null
    private var vlc: MediaPlayer? = null

    /** The engine the settings ask for; AUTOMATIC lets routes and ContentEngineMemory decide. */
    private lateinit var configured: PlayerEngine
    /** VOD engine of the current open. */
    private var vodEngine = PlayerEngine.MEDIA3
    /** Set once VOD fell back from media3 to VLC, so it happens once per item. */
    private var triedVlc = false
    /**
     * route is the live route of the current open, routes the order tried and routeIndex its place
     * in that order; failed advances the index before playback, while started and reopen set it
     * back to 0.
     */
    private var route = Live43Route.MEDIA_HLS
    private var routes = listOf(Live43Route.MEDIA_HLS)
    private var routeIndex = 0
    /** The buffer profile chosen in the options panel; null keeps PlaybackBuffers.main. */
    private var bufferMode: Mode? = null

    /**
     * Stall detector, reset by every open and polled by checkHealth every two seconds.
     */
    private val health = LiveHealth()
    private val recovery = LiveRecoveryPolicy()
    /**
     * The reopen budget reads elapsedRealtime, a clock that keeps counting through sleep and
     * ignores changes to the wall clock.
     */
    private val budget = LiveReopenBudget { SystemClock.elapsedRealtime() }
    private val link = Live43Link()
    /**
     * Created by the first live open of a channel and kept across reopens, so cuts and reconnects
     * add up; tune clears it for the next channel and it stays null for VOD.
     */
    private var metrics: Live43Metrics? = null
    /**
     * Set when recover finds the link offline; linkChanged clears it and schedules the reopen once
     * the link returns.
     */
    private var waitingForLink = false
    private lateinit var tools: Tools43

    /**
     * True from onStart until onStop or launchMultiview; open, failed, linkChanged and
     * previousChannel check it so nothing reopens a player once the screen has stopped.
     */
    private var running = false
    /** True once the current open reached playback; errors before that fall back along the routes. */
    private var played = false
    /** True once the current item was recorded in WatchHistory. */
    private var recorded = false
    /**
     * Set when the user pauses; for VOD it shows the pause screen with title, year and plot.
     */
    private var userPaused = false
    /** Where the next VOD open starts, in milliseconds. */
    private var resumeMs = 0L
    /**
     * Counts tick runs since the activity was created; the modulo checks in tick use it to space
     * the slower jobs.
     */
    private var ticks = 0
    /**
     * Latest bandwidth estimate in Mbps and the elapsedRealtime it arrived at; details passes both
     * so Player431.rate can weigh the estimate's age.
     */
    private var rateMbps = 0.0
    private var rateAt = 0L

    /** Every episode of the series, sorted by season and episode; empty until loaded. */
    private var episodes = emptyList<MediaItemX>()
    /** The episodes that follow the current one. */
    private var queue = emptyList<MediaItemX>()
    /**
     * Seconds left before the next episode plays by itself; countdownTick shows and lowers it.
     */
    private var countdown = 0

    /**
     * Counts a reconnect when metrics exist and restarts at the head of the order, where started
     * put the last route that played.
     */
    private val reopen = Runnable {
        metrics?.let { it.reconnects++ }
        routeIndex = 0
        route = routes[0]
        open()
    }

    /** Once a second: timeline, VOD progress every 10 s, live health every 2 s. */
    private val tick = object : Runnable {
        // Posted first one second after onStart; with ticks at 1, 2, 3 and so on, VOD progress is
        // saved at ticks 10, 20, 30 and live health is checked at 2, 4, 6. It stops posting itself
        // once running is false.
        override fun run() {
            if (!running) return
            ticks++
            updateTimeline()
            if (!live && played && ticks % 10 == 0) saveProgress()
            if (live && played && ticks % 2 == 0 && (exo != null || vlc != null)) checkHealth()
            handler.postDelayed(this, 1_000L)
        }
    }

    private val hideOverlay = Runnable { b.playerInfoOverlay.visibility = View.GONE }
    private val hideExitHint = Runnable { b.exitHint.visibility = View.GONE }
    /**
     * With countdown at 10 the text reads 10 and countdown becomes 9, then 9 and so on down to 1;
     * the next run finds 0 and plays the next episode, about ten seconds after the overlay
     * appeared.
     */
    private val countdownTick = object : Runnable {
        override fun run() {
            if (countdown <= 0) return playNext()
            b.nextEpisodeCountdown.text = getString(R.string.next_episode_in, countdown--)
            handler.postDelayed(this, 1_000L)
        }
    }

    /**
     * Network callbacks arrive off the main thread; linkChanged posts their result onto the main
     * handler before touching any state.
     */
    private val network = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = linkChanged(
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        )

        // A lost network is reported as neither connected nor validated.
        override fun onLost(network: Network) = linkChanged(false, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a restorable session there is nothing to play, and finishing here leaves b
        // unset.
        if (!Session.restore(this)) { finish(); return }
        credentials = Session.snapshot()
        kind = when (intent.getStringExtra("kind")) {
            "movie" -> MediaKind.MOVIE
            "series" -> MediaKind.SERIES
            else -> MediaKind.LIVE
        }
        // A live player brought back after the process died hands over to Home, which decides
        // whether to resume the channel.
        if (live && Home43Startup.redirectRestoredLive(savedInstanceState != null)) {
            startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
            return
        }
        // Inflated only after both early exits, which is why the lifecycle methods test whether b
        // is initialized.
        b = ActivityPlayerBinding.inflate(layoutInflater).also { setContentView(it.root) }
        // Keeps the screen on while the player is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Read once per activity; retry and compatibility work with this value and do not read the
        // setting again.
        configured = PlayerPreferences.engine(this)
        // Tools43 gets a lambda instead of a value, so after tune it sees the new channel; for VOD
        // it reads an empty string.
        tools = Tools43(this) { streamId.orEmpty() }
        name = intent.getStringExtra("name").orEmpty()
        image = intent.getStringExtra("image").orEmpty()
        if (live) {
            streamId = intent.getStringExtra("streamId")
            // The route must be chosen before onStart calls open, which builds the URL from
            // route.extension.
            startRoute()
        } else {
            vodId = intent.getStringExtra("vodId").orEmpty()
            ext = intent.getStringExtra("ext").orEmpty()
            seriesId = intent.getStringExtra("seriesId").orEmpty()
            // The engine is chosen before playback starts, so a VOD item remembered as needing VLC
            // opens on VLC at once.
            vodEngine = vodEngineFor()
            // With the start-over extra the item starts at 0; otherwise at the stored position, or
            // at 0 when none is stored.
            resumeMs = if (intent.getBooleanExtra(ResumePrompt.EXTRA_START_OVER, false)) 0L
            else PlaybackProgress.get(this, kind, vodId)?.positionMs ?: 0L
            // A missing or malformed nextQueue gives an empty queue, which loadEpisodes may fill
            // from the episode list.
            queue = intent.getStringExtra("nextQueue")?.let(::parseQueue).orEmpty()
            // Only episodes carry a seriesId; movies never load an episode list.
            if (seriesId.isNotBlank()) loadEpisodes()
        }
        // A blank pauseTitle falls back to the item's name.
        b.pauseTitle.text = intent.getStringExtra("pauseTitle").orEmpty().ifBlank { name }
        b.pauseMeta.text = intent.getStringExtra("year").orEmpty()
        b.pausePlot.text = intent.getStringExtra("plot").orEmpty()
        b.title.text = name
        // The timeline and seek buttons exist only for VOD, and the live notice only for channels.
        b.playerTimelineRow.isVisible = !live
        b.playerRewind.isVisible = !live
        b.playerForward.isVisible = !live
        b.playerNotice.isVisible = live
        b.playerNotice.setText(R.string.guide_live)
        // At this point episodes is still empty, so the previous-episode button stays hidden until
        // loadEpisodes has finished.
        updateEpisodeButtons()

        // Picking a channel hides the mini guide and tunes to it; the other callbacks either do
        // nothing or hide the guide.
        miniGuideAdapter = ChannelAdapter(guideItems, { channel ->
            b.miniGuideOverlay.visibility = View.GONE
            tune(channel)
        }, {}, { streamId }, { b.miniGuideOverlay.visibility = View.GONE }, {}, { b.miniGuideOverlay.visibility = View.GONE })
        b.miniGuideList.layoutManager = LinearLayoutManager(this)
        b.miniGuideList.adapter = miniGuideAdapter

        listOf(
            b.playerPlayPause, b.playerRewind, b.playerForward, b.playerPrevEpisode, b.playerNextEpisode,
            b.playerTracks, b.playerAspectRatio, b.playNext, b.cancelNext, b.retry, b.compatibility,
        ).forEach { FocusEffects.applySubtle(it) }
        // A tap on the video toggles the info overlay.
        b.root.setOnClickListener { if (b.playerInfoOverlay.isVisible) hideOverlay.run() else showOverlay() }
        // Clickable views are focusable by default; the root stays out of the D-pad's way.
        b.root.isFocusable = false
        b.playerPlayPause.setOnClickListener { togglePlay() }
        b.playerRewind.setOnClickListener { seekBy(-10_000L) }
        b.playerForward.setOnClickListener { seekBy(10_000L) }
        b.playerPrevEpisode.setOnClickListener { playPrevious() }
        b.playerNextEpisode.setOnClickListener { playNext() }
        b.playerTracks.setOnClickListener { showTracks() }
        b.playerAspectRatio.setOnClickListener { choosePlayerAspect() }
        b.playNext.setOnClickListener { playNext() }
        b.cancelNext.setOnClickListener { cancelNext() }
        b.retry.setOnClickListener { retry() }
        b.compatibility.setOnClickListener { compatibility() }
        // The seek bar works in seconds: progress 90 seeks to 90 000 ms. updateTimeline's own
        // progress changes come with fromUser false, so they never seek.
        b.playerProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) seekTo(progress * 1_000L)
            }
            override fun onStartTrackingTouch(bar: SeekBar) = Unit
            override fun onStopTrackingTouch(bar: SeekBar) = Unit
        })
        // Back closes the topmost overlay first; with none shown, the first press shows the exit
        // hint for two seconds and a second press within that time finishes the player.
        onBackPressedDispatcher.addCallback(this) {
            when {
                b.miniGuideOverlay.isVisible -> b.miniGuideOverlay.visibility = View.GONE
                b.nextEpisodeOverlay.isVisible -> cancelNext()
                b.playerInfoOverlay.isVisible -> hideOverlay.run()
                b.exitHint.isVisible -> finish()
                else -> {
                    b.exitHint.visibility = View.VISIBLE
                    handler.postDelayed(hideExitHint, 2_000L)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // An activity that finished in onCreate has nothing to start.
        if (!::b.isInitialized) return
        running = true
        // Draws edge to edge and hides the status and navigation bars for full-screen video.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
        // registerDefaultNetworkCallback exists only from API 24; runCatching keeps a failed
        // registration from stopping playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) runCatching { getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(network) }
        // Pairs with suspendAt in onStop.
        metrics?.resumeAt(SystemClock.elapsedRealtime())
        // Each return to the foreground gives live recovery a fresh count of attempts.
        if (live) recovery.reset()
        // open reads resumeMs, so VOD continues where onStop left it.
        open()
        handler.postDelayed(tick, 1_000L)
    }

    override fun onStop() {
        // The running check makes this stop work happen once and skips it when onStart never ran
        // to the end.
        if (::b.isInitialized && running) {
            // Progress is saved and the position read before release; after release position falls
            // back to resumeMs and duration to 0.
            saveProgress()
            resumeMs = position()
            running = false
            metrics?.suspendAt(SystemClock.elapsedRealtime())
            recovery.interrupt()
            runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(network) }
            // Removes tick, reopen, the overlay timers and the countdown together.
            handler.removeCallbacksAndMessages(null)
            release()
        }
        super.onStop()
    }

    override fun onDestroy() {
        if (::b.isInitialized) {
            tools.stop()
            // Home43Startup hears of the stop only when the activity is really finishing, not when
            // it is destroyed for a configuration change.
            if (isFinishing) Home43Startup.stopped(this)
            libVlc?.release()
            libVlc = null
        }
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the mini guide, the error actions or the next-episode overlay is shown, keys go to
        // the default handling so the D-pad moves inside them.
        if (!::b.isInitialized || b.miniGuideOverlay.isVisible || b.errorActions.isVisible || b.nextEpisodeOverlay.isVisible) {
            return super.onKeyDown(keyCode, event)
        }
        when (keyCode) {
            KeyEvent.KEYCODE_MENU -> showOptions()
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> togglePlay()
            KeyEvent.KEYCODE_LAST_CHANNEL -> previousChannel()
            KeyEvent.KEYCODE_INFO -> showOverlay()
            else -> {
                // With the overlay up, the D-pad moves between its controls.
                if (b.playerInfoOverlay.isVisible) { showOverlay(); return super.onKeyDown(keyCode, event) }
                when (keyCode) {
                    // Live: center opens the mini guide and left opens it with true; VOD: center
                    // toggles play and shows the overlay.
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                        if (live) lifecycleScope.launch { showMiniGuide(false) } else { togglePlay(); showOverlay() }
                    KeyEvent.KEYCODE_DPAD_LEFT ->
                        if (live) lifecycleScope.launch { showMiniGuide(true) } else seekBy(-10_000L)
                    // Live: right tunes back to the previous channel; VOD: left and right seek by
                    // ten seconds.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> if (live) previousChannel() else seekBy(10_000L)
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> showOverlay()
                    else -> return super.onKeyDown(keyCode, event)
                }
            }
        }
        // Every key reaching this line was handled and is consumed.
        return true
    }

    /** Live: the remembered route when it is still fresh and allowed, then the rest in order. */
    private fun startRoute() {
        // When live43Key gives no key, nothing is read and the default route below is used.
        val stored = live43Key(credentials.profileId, streamId.orEmpty())
            ?.let { Live43Route.read(routePrefs().getString(it, null), System.currentTimeMillis()) }
        // A stored route is kept under AUTOMATIC, or when its engine matches the setting; with VLC
        // configured and a media3 route stored, VLC_HLS is used instead.
        val first = stored?.takeIf { configured == PlayerEngine.AUTOMATIC || it.engine == configured }
            ?: if (configured == PlayerEngine.VLC) Live43Route.VLC_HLS else Live43Route.MEDIA_HLS
        routes = first.order(configured)
        routeIndex = 0
        route = first
    }

    /**
     * The file that started writes each channel's working route into.
     */
    private fun routePrefs() = getSharedPreferences("m327_live43_routes", MODE_PRIVATE)

    /**
     * An explicit engine setting always wins; AUTOMATIC takes the engine remembered for this item,
     * else media3.
     */
    private fun vodEngineFor(): PlayerEngine = when (configured) {
        PlayerEngine.AUTOMATIC -> ContentEngineMemory.preferred(this, kind, vodId) ?: PlayerEngine.MEDIA3
        else -> configured
    }

    /**
     * open is reached from callbacks and runnables; while stopped it does nothing, and onStart
     * opens again.
     */
    private fun open() {
        if (!running) return
        // The previous player is released first, and its listeners then ignore their own events
        // because exo or vlc no longer points at them.
        release()
        // played goes back to false so a failure before playback walks the routes or the VLC
        // fallback instead of recovery.
        played = false
        userPaused = false
        // Reset so the stall check does not compare the new stream with the old one's position or
        // frames.
        health.reset()
        b.error.visibility = View.GONE
        b.errorActions.visibility = View.GONE
        b.pauseScreen.visibility = View.GONE
        status(getString(R.string.player_loading))
        val url = if (live) {
            // Without a stream id the open stops here, with the player already released and the
            // loading text shown.
            val id = streamId ?: return
            if (metrics == null) metrics = Live43Metrics(SystemClock.elapsedRealtime())
            Home43Startup.playing(this, id)
            XtreamApi.streamUrl(credentials.server, credentials.user, credentials.pass, id, route.extension)
        } else XtreamApi.vodUrl(credentials.server, credentials.user, credentials.pass, vodId, ext, kind)
        // Live follows the engine of its route, VOD the engine chosen for the item.
        if ((if (live) route.engine else vodEngine) == PlayerEngine.VLC) openVlc(url) else openExo(url)
        // Applied after the player is built, so VLC's scale reaches the new MediaPlayer.
        applyAspect()
    }

    private fun openExo(url: String) {
        // Cross-protocol redirects let an http URL move to https; connecting may take 10 s and
        // each read 15 s.
        val http = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10_000).setReadTimeoutMs(15_000)
        // Only VOD items VodWindow accepts read through VodRewind; live and the rest read straight
        // from HTTP.
        val upstream: DataSource.Factory = if (!live && VodWindow.accepts(kind, vodId, ext)) {
            VodRewind(this, http, Uri.parse(url), DeviceMemory.isLow(this)).also { rewind = it }
        } else http
        // Decoder fallback lets media3 try another decoder when the first fails to initialize.
        val player = ExoPlayer.Builder(this, DefaultRenderersFactory(this).setEnableDecoderFallback(true))
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, upstream)))
            .setLoadControl(bufferMode?.let { PlaybackBuffers.plan(it.plan(DeviceMemory.isLow(this), stressed())) }
                ?: PlaybackBuffers.main(this, live))
            .build()
        exo = player
        val audio = PlayerPreferences.audioLanguage(this)
        val text = PlayerPreferences.subtitleLanguage(this)
        // "auto" sets no preferred audio language and "off" no preferred text language; "off" also
        // disables the text track.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(audio.takeIf { it != "auto" })
            .setPreferredTextLanguage(text.takeIf { it != "off" })
            .build()
        if (text == "off") DisableTextTrack(player)()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Identity check: events of a player that has since been replaced are ignored.
                if (exo !== player) return
                when (state) {
                    // Buffering after playback has begun counts as a cut in the metrics.
                    Player.STATE_BUFFERING -> { if (played) metrics?.cut(); status(getString(R.string.player_loading)) }
                    Player.STATE_READY -> started()
                    Player.STATE_ENDED -> ended()
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) { if (exo === player) updatePlayState() }

            override fun onPlayerError(error: PlaybackException) { if (exo === player) failed() }
        })
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onBandwidthEstimate(
                eventTime: AnalyticsListener.EventTime,
                totalLoadTimeMs: Int,
                totalBytesLoaded: Long,
                bitrateEstimate: Long,
            ) {
                // The estimate arrives in bits per second, so 8 000 000 becomes 8.0 Mbps.
                rateMbps = bitrateEstimate / 1_000_000.0
                rateAt = SystemClock.elapsedRealtime()
            }
        })
        // Only the view of the engine playing is visible.
        b.vlcVideoLayout.visibility = View.GONE
        b.playerView.visibility = View.VISIBLE
        b.playerView.player = player
        // VOD starts at resumeMs; live starts at the stream's default position.
        if (live) player.setMediaItem(MediaItem.fromUri(url)) else player.setMediaItem(MediaItem.fromUri(url), resumeMs)
        player.prepare()
        // Playback starts by itself as soon as enough is buffered.
        player.playWhenReady = true
    }

    private fun openVlc(url: String) {
        // Created on the first VLC open and reused afterwards.
        val lib = libVlc ?: LibVLC(this).also { libVlc = it }
        val player = MediaPlayer(lib)
        vlc = player
        b.playerView.visibility = View.GONE
        b.vlcVideoLayout.visibility = View.VISIBLE
        player.attachViews(b.vlcVideoLayout, null, true, false)
        val media = Media(lib, Uri.parse(url))
        player.media = media
        media.release()
        // Belongs to this player only, so each open sets languages and the resume seek again.
        var languagesSet = false
        player.setEventListener { event ->
            if (vlc !== player) return@setEventListener
            when (event.type) {
                // Buffering below 100 percent shows the loading text; the Playing event then hides
                // it through started.
                MediaPlayer.Event.Buffering -> if (event.buffering < 100f) status(getString(R.string.player_loading))
                MediaPlayer.Event.Playing -> {
                    // Playing fires again after every pause, so languages and the resume seek run
                    // only the first time; with resumeMs 600 000 the item jumps to ten minutes
                    // once.
                    if (!languagesSet) {
                        languagesSet = true
                        vlcLanguages(player)
                        if (!live && resumeMs > 0L) player.time = resumeMs
                    }
                    started()
                    updatePlayState()
                }
                MediaPlayer.Event.Paused -> updatePlayState()
                MediaPlayer.Event.EndReached -> ended()
                MediaPlayer.Event.EncounteredError -> failed()
            }
        }
        player.play()
    }

    /** VLC's first audio and subtitle tracks follow the language settings, as media3's do. */
    private fun vlcLanguages(player: MediaPlayer) {
        // Without media there are no tracks to choose.
        val media = player.media ?: return
        val tracks = (0 until media.trackCount).map(TrackLookup(media))
        val audio = PlayerPreferences.audioLanguage(this)
        val text = PlayerPreferences.subtitleLanguage(this)
        // The first track passing AudioTrackFilter whose language matches is selected; with no
        // match VLC keeps its own choice.
        tracks.filter(AudioTrackFilter).firstOrNull { sameLanguage(it.language, audio) }?.let { player.setAudioTrack(it.id) }
        if (text == "off") SpuTrackOff(player)()
        else tracks.firstOrNull { it.type == IMedia.Track.Type.Text && sameLanguage(it.language, text) }?.let { player.setSpuTrack(it.id) }
    }

    /** "es" matches a stream's "es" or "spa". */
    private fun sameLanguage(track: String?, wanted: String): Boolean = track != null &&
        (track.equals(wanted, true) || runCatching { Locale(wanted).isO3Language }.getOrNull().equals(track, true))

    private fun release() {
        // A pending reopen is dropped, so it cannot build a player after an error or a stop.
        handler.removeCallbacks(reopen)
        // The view lets go of the player before the player is released.
        exo?.let { b.playerView.player = null; it.release() }
        exo = null
        rewind?.close()
        rewind = null
        vlc?.let { it.stop(); it.detachViews(); it.release() }
        vlc = null
    }

    /**
     * Runs on every READY or Playing event, including after each buffering, so first-time work is
     * gated by played.
     */
    private fun started() {
        b.loading.visibility = View.GONE
        val now = SystemClock.elapsedRealtime()
        if (live) {
            metrics?.started(now)
            if (!played) {
                // The route that plays is remembered and becomes the head of the order.
                live43Key(credentials.profileId, streamId.orEmpty())?.let {
                    // The route is saved with the current wall time, which read compares against
                    // when the channel is opened again.
                    routePrefs().edit().putString(it, route.encode(System.currentTimeMillis())).apply()
                }
                routes = route.order(configured)
                routeIndex = 0
            }
        } else if (!played) {
            // Under AUTOMATIC, a VOD item that reached playback on VLC is remembered so its next
            // open starts on VLC.
            if (configured == PlayerEngine.AUTOMATIC && vodEngine == PlayerEngine.VLC) ContentEngineMemory.rememberVlc(this, kind, vodId)
            // Recorded once per item; reopens and engine switches keep the flag, and playEpisode
            // clears it.
            if (!recorded) {
                recorded = true
                WatchHistory.record(this, kind, vodId, name, image, seriesId)
            }
        }
        // Tools start once per open, on its first playback.
        if (!played) tools.start()
        played = true
        updatePlayState()
    }

    /**
     * Errors that arrive after the screen stopped are ignored.
     */
    private fun failed() {
        if (!running) return
        if (live) {
            metrics?.cut()
            // With routes A, B, C: A failing before playback moves to B, then to C; C failing, or
            // any route failing after it played, goes to recover.
            if (!played && routeIndex + 1 < routes.size) {
                route = routes[++routeIndex]
                open()
            } else recover()
            return
        }
        // One fallback per item: media3 under AUTOMATIC switches to VLC, keeping the position when
        // it had played and resumeMs otherwise.
        if (vodEngine == PlayerEngine.MEDIA3 && configured == PlayerEngine.AUTOMATIC && !triedVlc) {
            triedVlc = true
            resumeMs = position().takeIf { played } ?: resumeMs
            vodEngine = PlayerEngine.VLC
            open()
            return
        }
        // VLC failing under AUTOMATIC forgets the item's VLC memory, so its next open starts on
        // media3.
        if (vodEngine == PlayerEngine.VLC && configured == PlayerEngine.AUTOMATIC) ContentEngineMemory.forget(this, kind, vodId)
        showError()
    }

    private fun ended() {
        // A live stream that ends is treated as a cut and recovered.
        if (live) {
            metrics?.cut()
            recover()
            return
        }
        // Saving at the full duration records the item as watched to its end.
        saveProgress(duration())
        if (queue.isEmpty()) finish() else showNext()
    }

    /** Live recovery: wait for the link, or reopen after the policy's delay while the budget allows. */
    private fun recover() {
        // The player is released before waiting, so nothing holds the stream while offline.
        release()
        if (link.offline) {
            waitingForLink = true
            status(getString(R.string.player_offline))
            return
        }
        val id = streamId ?: return
        // Either limit, exhausted attempts or a refused budget for this channel, ends on the error
        // screen.
        if (recovery.exhausted() || !budget.tryReopen(id)) return showError()
        // The delay and the attempt shown are read before the failure is recorded, so they belong
        // to this try.
        val delay = recovery.delayMs(0L)
        status(getString(R.string.player_reconnecting, recovery.attempt()))
        recovery.recordFailure()
        handler.postDelayed(reopen, delay)
    }

    private fun checkHealth() {
        val now = SystemClock.elapsedRealtime()
        // Only media3 gives rendered-frame counts; with VLC the health check gets null.
        val frames = exo?.videoDecoderCounters?.renderedOutputBufferCount?.toLong()
        if (health.stuck(now, position(), frames)) {
            metrics?.cut()
            recover()
        } else recovery.stable(now, isPlaying())
    }

    private fun linkChanged(connected: Boolean, validated: Boolean) {
        handler.post {
            // Reopens only when update reports the link back, a recovery is waiting and the screen
            // is running, after the policy's delay from a 1 s base.
            if (link.update(connected, validated) && waitingForLink && running) {
                waitingForLink = false
                handler.postDelayed(reopen, recovery.delayMs(1_000L, resumeOnly = true))
            }
        }
    }

    /**
     * One cut or more, or a second recovery attempt, marks the stream as stressed for buffer
     * planning.
     */
    private fun stressed(): Boolean = (metrics?.cuts ?: 0) > 0 || recovery.attempt() > 1

    private fun status(text: String) {
        b.loadingText.text = text
        b.loading.visibility = View.VISIBLE
    }

    /**
     * Both engines are released before the error and its actions are shown, and focus goes to
     * retry.
     */
    private fun showError() {
        release()
        b.loading.visibility = View.GONE
        b.error.setText(R.string.player_error)
        b.error.visibility = View.VISIBLE
        b.errorActions.visibility = View.VISIBLE
        b.retry.requestFocus()
    }

    private fun retry() {
        recovery.reset()
        // Live starts again from the stored route and its order, as on the first open.
        if (live) startRoute()
        open()
    }

    /** Switches to the other engine: live takes the nearest route of it, VOD remembers VLC or forgets it. */
    private fun compatibility() {
        if (live) {
            // The first route of the other engine in the automatic order becomes current, and its
            // own order follows.
            route = route.order(PlayerEngine.AUTOMATIC).first { it.engine != route.engine }
            routes = route.order(PlayerEngine.AUTOMATIC)
            routeIndex = 0
        } else if (vodEngine == PlayerEngine.VLC) {
            // VOD flips the engine and keeps ContentEngineMemory in step, so the item reopens on
            // the chosen engine next time too.
            ContentEngineMemory.forget(this, kind, vodId)
            vodEngine = PlayerEngine.MEDIA3
        } else {
            ContentEngineMemory.rememberVlc(this, kind, vodId)
            vodEngine = PlayerEngine.VLC
        }
        recovery.reset()
        open()
    }

    /**
     * media3's position first, then VLC's time when it is not negative, else resumeMs.
     */
    private fun position(): Long = exo?.currentPosition ?: vlc?.time?.takeIf { it >= 0L } ?: resumeMs

    /**
     * 0 when neither engine knows the length; media3 reports an unknown one as TIME_UNSET.
     */
    private fun duration(): Long =
        exo?.duration?.takeIf { it != C.TIME_UNSET && it > 0L } ?: vlc?.length?.takeIf { it > 0L } ?: 0L

    private fun isPlaying(): Boolean = exo?.isPlaying ?: vlc?.isPlaying ?: false

    private fun togglePlay() {
        // A press during buffering, when media3 wants to play but is not yet playing, counts as
        // playing and pauses.
        val playing = isPlaying() || exo?.playWhenReady == true
        userPaused = playing
        exo?.let { if (playing) it.pause() else it.play() }
        vlc?.let { if (playing) it.pause() else it.play() }
        // Pausing saves progress; resuming starts the tools.
        if (playing) saveProgress() else tools.start()
        updatePlayState()
    }

    private fun updatePlayState() {
        b.playerPlayPause.setText(if (isPlaying()) R.string.pause else R.string.play)
        b.pauseScreen.isVisible = userPaused && !live
    }

    private fun seekTo(ms: Long) {
        // With a 90 s duration, a target of -5 s becomes 0 and 120 s becomes 90 s; an unknown
        // duration leaves the upper end open.
        val target = ms.coerceIn(0L, duration().takeIf { it > 0L } ?: Long.MAX_VALUE)
        exo?.seekTo(target)
        vlc?.time = target
        // Shows the target as elapsed time, for 90 000 ms "01:30".
        b.seekFeedback.text = DateUtils.formatElapsedTime(target / 1_000L)
        b.seekFeedback.visibility = View.VISIBLE
        handler.postDelayed({ b.seekFeedback.visibility = View.GONE }, 1_500L)
    }

    private fun seekBy(delta: Long) { if (!live) seekTo(position() + delta) }

    private fun showOverlay() {
        b.playerInfoOverlay.visibility = View.VISIBLE
        updateTimeline()
        // Focus goes to play/pause unless it is already inside the overlay, and every call
        // restarts the five-second hide timer.
        if (currentFocus == null || !b.playerInfoOverlay.hasFocus()) b.playerPlayPause.requestFocus()
        handler.removeCallbacks(hideOverlay)
        handler.postDelayed(hideOverlay, 5_000L)
    }

    private fun updateTimeline() {
        // Live has no timeline, and a hidden overlay needs no update.
        if (live || !b.playerInfoOverlay.isVisible) return
        val duration = duration()
        b.playerCurrentTime.text = DateUtils.formatElapsedTime(position() / 1_000L)
        b.playerDuration.text = DateUtils.formatElapsedTime(duration / 1_000L)
        // The bar's range is in seconds, matching its listener.
        b.playerProgress.max = (duration / 1_000L).toInt()
        b.playerProgress.progress = (position() / 1_000L).toInt()
    }

    /**
     * Defaults to the current position; ended passes the full duration.
     */
    private fun saveProgress(at: Long = position()) {
        if (live || !played) return
        PlaybackProgress.save(
            this, kind, vodId, at, duration(), name, image, seriesId,
            if (kind == MediaKind.SERIES) vodId else "", ext,
        )
    }

    private fun applyAspect() {
        // The aspect stored for this item wins over the global setting.
        val aspect = ContentAspectMemory.preferred(this, kind, itemId()) ?: PlayerPreferences.aspect(this)
        b.playerView.resizeMode = when (aspect) {
            PlayerAspect.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            PlayerAspect.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            PlayerAspect.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
        vlc?.videoScale = when (aspect) {
            PlayerAspect.FIT -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
            PlayerAspect.ZOOM -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
            PlayerAspect.FILL -> MediaPlayer.ScaleType.SURFACE_FILL
        }
    }

    private fun itemId(): String = if (live) streamId.orEmpty() else vodId

    /** Audio and subtitle choices of the engine playing, through the track pieces. */
    private fun showTracks() {
        // Each entry pairs a label with its action; the dialog's index picks from this same list.
        val choices = mutableListOf<Pair<String, () -> Unit>>()
        val audioLabel = getString(R.string.settings_audio_language)
        val textLabel = getString(R.string.settings_subtitle_language)
        exo?.let { player ->
            for (group in player.currentTracks.groups) {
                if (group.type != C.TRACK_TYPE_AUDIO && group.type != C.TRACK_TYPE_TEXT) continue
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    // Label falls back to the language's display name, then to the 1-based track
                    // number.
                    val label = format.label ?: format.language?.let { Locale(it).displayLanguage } ?: "${i + 1}"
                    val override = TrackSelectionOverride(group.mediaTrackGroup, i)
                    choices += if (group.type == C.TRACK_TYPE_AUDIO) {
                        getString(R.string.player_setting_value, audioLabel, label) to ApplyTrackOverride(player, override)
                    } else getString(R.string.player_setting_value, textLabel, label) to ApplyTrackOverrideEnabled(player, override)
                }
            }
            choices += getString(R.string.player_setting_value, textLabel, getString(R.string.tools43_off)) to DisableTextTrack(player)
        }
        vlc?.let { player ->
            player.audioTracks.orEmpty().filter { it.id != -1 }.forEach {
                choices += getString(R.string.player_setting_value, audioLabel, it.name) to AudioTrackSelect(player, it)
            }
            player.spuTracks.orEmpty().filter { it.id != -1 }.forEach {
                choices += getString(R.string.player_setting_value, textLabel, it.name) to SpuTrackSelect(player, it)
            }
            choices += getString(R.string.player_setting_value, textLabel, getString(R.string.tools43_off)) to SpuTrackOff(player)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.player_tracks)
            .setItems(choices.map { it.first }.toTypedArray()) { _, which -> choices[which].second() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** The options panel: buffer, aspect, multiview (live), connection, sleep timer, report. */
    private fun showOptions() {
        // Opening the panel builds it again, so rows show the current buffer, aspect and
        // connection.
        val panel = P431Panel(this, R.string.player_options)
        panel.row(R.drawable.ic_refresh, R.string.player_buffer, bufferMode?.name.orEmpty(), ChooseBufferAction(this))
        val aspect = ContentAspectMemory.preferred(this, kind, itemId()) ?: PlayerPreferences.aspect(this)
        panel.row(R.drawable.ic_arrow, R.string.aspect_ratio, aspect.name, ChoosePlayerAspectAction(this))
        if (live) panel.row(R.drawable.ic_multiview, R.string.nav_multiview, "", LaunchMultiviewAction(this))
        // Only the server's host is shown, not its full URL.
        panel.row(R.drawable.ic_settings, R.string.player_connection, Uri.parse(credentials.server).host.orEmpty(), ShowConnectionAction(this))
        val timer = mutableListOf<Pair<String, () -> Unit>>()
        // Tools43 fills the timer rows, each with its own label and action.
        tools.appendTo(timer)
        timer.forEach { (label, action) -> panel.row(R.drawable.ic_lock, R.string.tools43_timer, label, action) }
        // The details text is computed again each time it is shown.
        panel.details { shown, text -> if (shown) text.text = details() }
        tools.bindMenu(panel.show(), P431ReportRow(panel, this))
    }

    private fun details(): String {
        // A dash stands for every value not yet known.
        val none = "–"
        val player = exo
        return getString(
            R.string.p431_details,
            if (live) route.name else vodEngine.name,
            player?.videoSize?.let { Player431.size(it.width, it.height) } ?: none,
            Player431.rate(SystemClock.elapsedRealtime(), rateAt, rateMbps)?.let { "%.1f Mbps".format(it) } ?: none,
            Player431.seconds(metrics?.startup)?.let { "%.1f s".format(it) } ?: none,
            Player431.seconds(player?.totalBufferedDuration)?.let { "%.1f s".format(it) } ?: none,
            metrics?.cuts ?: 0,
            metrics?.reconnects ?: 0,
        )
    }

    /** Buffer profiles of [Mode]; the choice reopens the stream where it was. */
    internal fun chooseBuffer() {
        val modes = Mode.entries
        AlertDialog.Builder(this)
            .setTitle(R.string.player_buffer)
            .setSingleChoiceItems(modes.map { it.name }.toTypedArray(), bufferMode?.ordinal ?: -1) { dialog, which ->
                dialog.dismiss()
                bufferMode = modes[which]
                // VOD reopens at its position; live reopens at the current route.
                if (!live) resumeMs = position()
                open()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** FIT, ZOOM or FILL for this item, remembered per item by ContentAspectMemory. */
    internal fun choosePlayerAspect() {
        val aspects = PlayerAspect.entries
        val current = ContentAspectMemory.preferred(this, kind, itemId()) ?: PlayerPreferences.aspect(this)
        AlertDialog.Builder(this)
            .setTitle(R.string.aspect_ratio)
            .setSingleChoiceItems(aspects.map { it.name }.toTypedArray(), aspects.indexOf(current)) { dialog, which ->
                dialog.dismiss()
                // The choice is stored for this item first, then applied to the player.
                ContentAspectMemory.remember(this, kind, itemId(), aspects[which])
                applyAspect()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Hands the current channel to multiview once the user accepts the two-connection warning. */
    internal fun launchMultiview() {
        val id = streamId ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.nav_multiview)
            .setMessage(R.string.multiview_account_warning)
            .setPositiveButton(R.string.yes) { _, _ ->
                running = false
                handler.removeCallbacksAndMessages(null)
                release()
                startActivity(Intent(this, MultiviewActivity::class.java)
                    .putExtra("streamId", id)
                    .putExtra("confirmedMultiview", true))
                finish()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    internal fun showConnection() {
        val lines = listOf(
            getString(R.string.player_setting_value, getString(R.string.settings_server), Uri.parse(credentials.server).host.orEmpty()),
            getString(R.string.player_setting_value, getString(R.string.settings_user), credentials.user),
            getString(R.string.player_setting_value, getString(R.string.settings_engine), if (live) route.name else vodEngine.name),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.player_connection)
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun tune(channel: Channel) {
        // Tuning to the channel already playing does nothing.
        if (channel.id == streamId) return
        ChannelHistory.record(this, channel.id)
        streamId = channel.id
        name = channel.name
        b.title.text = name
        // Clearing metrics makes open start fresh counts for the new channel.
        metrics = null
        recovery.reset()
        tools.invalidate()
        startRoute()
        open()
    }

    /** Tunes back to the channel played before this one; the lookup reads the channel cache. */
    private fun previousChannel() {
        // A blank history or the channel already playing gives nothing to tune to.
        val previous = ChannelHistory.previous(this).takeIf { it.isNotBlank() && it != streamId } ?: return
        lifecycleScope.launch {
            // The lookup runs on the IO dispatcher, and running is checked afterwards because the
            // screen may have stopped meanwhile.
            val channel = withContext(Dispatchers.IO) { findPreviousChannel(previous) } ?: return@launch
            if (running) tune(channel)
        }
    }

    /** Season and episode numbers of an episode item ("T2 E5 · ..." gives 2 to 5). */
    internal fun episodeSeason(item: MediaItemX): Pair<Int, Int> = Pair(
        EpisodesActivity.seasonPattern.find(item.name)?.groupValues?.get(1)?.toIntOrNull() ?: 1,
        EPISODE_NUM.find(item.name)?.groupValues?.get(1)?.toIntOrNull() ?: 0,
    )

    /**
     * Malformed JSON gives an empty queue; entries without an id are dropped, and the rest become
     * series items of this seriesId with no logo.
     */
    private fun parseQueue(raw: String): List<MediaItemX> = runCatching {
        val array = JSONArray(raw)
        (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            MediaItemX(item.optString("id"), item.optString("name"), "", seriesId, MediaKind.SERIES, item.optString("ext"))
        }.filter { it.id.isNotBlank() }
    }.getOrDefault(emptyList())

    /** The series' episodes, sorted by season and episode; they give the queue when no nextQueue came. */
    private fun loadEpisodes() {
        lifecycleScope.launch {
            val all = XtreamApi.episodes(credentials.server, credentials.user, credentials.pass, seriesId)
            // Sorted by the two keys in turn, so seasons come first and episodes within each
            // season follow.
            episodes = all.sortedWith(compareBy<MediaItemX>(SeasonFirstSortKey(this@PlayerActivity), SeasonSecondSortKey(this@PlayerActivity)))
            val index = episodes.indexOfFirst { it.id == vodId }
            // The queue comes from this list only when no nextQueue arrived and the current
            // episode is found.
            if (queue.isEmpty() && index >= 0) queue = episodes.drop(index + 1)
            updateEpisodeButtons()
        }
    }

    private fun updateEpisodeButtons() {
        b.playerNextEpisode.isVisible = queue.isNotEmpty()
        // Previous shows only when the current episode is in the list and not its first.
        b.playerPrevEpisode.isVisible = episodes.indexOfFirst { it.id == vodId } > 0
    }

    private fun showNext() {
        val next = queue.firstOrNull() ?: return
        b.nextEpisodeName.text = next.name
        b.nextEpisodeCountdown.text = ""
        b.nextEpisodeOverlay.visibility = View.VISIBLE
        b.playNext.requestFocus()
        if (PlayerPreferences.autoplayNext(this)) {
            // Counts down ten seconds when autoplay of the next episode is on; otherwise the
            // overlay waits for a choice.
            countdown = 10
            handler.post(countdownTick)
        }
    }

    private fun cancelNext() {
        handler.removeCallbacks(countdownTick)
        b.nextEpisodeOverlay.visibility = View.GONE
    }

    private fun playNext() {
        val next = queue.firstOrNull() ?: return
        // The rest of the queue follows the episode that plays.
        playEpisode(next, queue.drop(1))
    }

    private fun playPrevious() {
        val index = episodes.indexOfFirst { it.id == vodId }
        // With episodes e1, e2, e3 and e2 playing, e1 plays with queue e2, e3.
        if (index > 0) playEpisode(episodes[index - 1], episodes.drop(index))
    }

    private fun playEpisode(item: MediaItemX, following: List<MediaItemX>) {
        cancelNext()
        // Progress is saved before vodId changes, so it goes to the episode being left.
        saveProgress()
        vodId = item.id
        ext = item.ext
        name = item.name
        queue = following
        b.title.text = name
        recorded = false
        triedVlc = false
        vodEngine = vodEngineFor()
        // Later episodes always resume from their stored position; the start-over extra applies
        // only to the first item.
        resumeMs = PlaybackProgress.get(this, kind, vodId)?.positionMs ?: 0L
        updateEpisodeButtons()
        open()
    }
}

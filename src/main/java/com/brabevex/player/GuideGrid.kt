/*
 * Drives a TV program guide: each RecyclerView row is one channel, with a horizontal strip of
 * program cells covering the visible time window, and a header that shows the axis labels and
 * details for the program under the cursor. Channels come in through submit, and schedules are
 * fetched lazily by a single coroutine in enqueue, stored in an LRU cache and drawn by paint.
 * Focus, clicks and d-pad keys move a shared time cursor and selected channel, and report back
 * through the preview, play, left and up callbacks. resume must run before loading, focus restore
 * or the refresh ticker take effect, and stop halts them all.
 */
package com.brabevex.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.LruCache
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.util.CoilUtils

import com.brabevex.player.databinding.GuideHeaderBinding
import com.brabevex.player.ui.FocusEffects

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class GuideGrid(
    private val list: RecyclerView,
    private val header: GuideHeaderBinding,
    private val scope: CoroutineScope,
    private val left: () -> Unit,
    private val up: () -> Unit,
    private val preview: (Channel?) -> Unit,
    private val play: (Channel) -> Unit,
) : RecyclerView.Adapter<GuideGrid.Row>() {
    /**
     * Holds one channel row; segments keeps the cells last built by paint so the key handler and
     * the overlay can map a time to a child view of strip.
     */
    class Row(v: View) : RecyclerView.ViewHolder(v) {
        val logo: ImageView = v.findViewById(R.id.g431_logo)
        val name: TextView = v.findViewById(R.id.channel)
        val strip: LinearLayout = v.findViewById(R.id.cells)
        var channel: Channel? = null
        var segments: List<GuideTimeline.Cell> = emptyList()
    }

    private val ctx = list.context
    private var clock = PlayerClock.from(ctx)
    private var items: List<Channel> = emptyList()
    /**
     * programs is null when the fetch failed and empty when no listings exist; extended marks a
     * full-day fetch, so the focused row is fetched again if only a short schedule was cached.
     */
    private data class Entry(val programs: List<EpgProgram>?, val extended: Boolean)
    private val cache = LruCache<String, Entry>(64)
    /**
     * cursor is the time the user has moved to, start is the left edge of the visible window, and
     * base is the slot of the current time that backward paging stops at.
     */
    private var cursor = 0L; private var start = 0L; private var base = 0L
    private val focusedProgram = R.drawable.f431_program
    /**
     * The channel id and time of the last pointer selection; a matching second click plays instead
     * of previewing, and any key press or focus change clears it.
     */
    private var pointerTarget: Pair<String, Long?>? = null
    private var job: Job? = null
    private var ticker: Job? = null
    /**
     * Time of the last stop, used by resume to decide whether cached schedules are too old to
     * keep.
     */
    private var pauseAt = 0L
    private var running = false
    private var cacheOwner = ""
    var selectedId: String? = null
        private set
    private var shownProgram: EpgProgram? = null

    init {
        header.root.isVisible = true
        cursor = System.currentTimeMillis()
        base = clock.slot(cursor); start = base
        header.prev.setOnClickListener { page(-1) }
        header.next.setOnClickListener { page(1) }
        header.now.setOnClickListener {
            pointerTarget = null
            cursor = System.currentTimeMillis(); base = clock.slot(cursor); start = base
            repaint(); focus()
        }
        listOf(header.prev, header.now, header.next, header.manual).forEach { control ->
            FocusEffects.applySubtle(control)
            control.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    focus(); true
                } else false
            }
        }
        list.addItemDecoration(LiveOverlay())
        list.adapter = this
        list.itemAnimator = null
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) = enqueue()
        })
        // axis fills the three header labels before any channel is submitted.
        axis(); cacheOwner = ""
    }

    /**
     * Prefixes the time range with a future or live label; a program that has already ended gets
     * only the time range.
     */
    private fun showSchedule(program: EpgProgram, now: Long) {
        val state = when {
            now < program.startMs -> ctx.getString(R.string.guide_future)
            now < program.endMs -> ctx.getString(R.string.guide_live)
            else -> null
        }
        val time = ctx.getString(R.string.g431_schedule, clock.axis(program.startMs), clock.axis(program.endMs), clock.date(program.startMs))
        header.g431Schedule.text = state?.let { "$it · $time" } ?: time
    }

    private fun axis() {
        // Labels sit one slot apart, so a window starting at 20:00 shows 20:00, 20:30 and
        // 21:00.
        listOf(header.first, header.middle, header.last).forEachIndexed { i, view ->
            view.text = clock.axis(start + i * GuideTimeline.SLOT)
        }
        header.first.contentDescription = "${clock.date(start)} ${header.first.text}"
    }
    private fun page(dir: Int) {
        pointerTarget = null
        // A page that cannot move returns the same start, and that is ignored so nothing is
        // repainted.
        val next = GuideTimeline.page(base, start, dir)
        if (next == start) return
        start = next
        // Paging back lands on the last moment of the visible window.
        cursor = if (dir <= 0) start + GuideTimeline.WINDOW - 1L else start
        repaint()
    }
    /**
     * Only rows that are on screen are rebuilt; rows scrolled in later are rebuilt when they are
     * bound or attached.
     */
    private fun repaint() {
        list.invalidate()
        axis()
        for (i in 0 until list.childCount) {
            paint(list.getChildViewHolder(list.getChildAt(i)) as Row)
        }
    }
    fun submit(channels: List<Channel>, enter: Boolean = false) {
        pointerTarget = null
        // Selection and preview survive only a submit with enter when the first new channel is
        // still the selected one.
        if (!enter || selectedId == null || channels.firstOrNull()?.id != selectedId) {
            selectedId = null; preview(null)
        }
        // A running fetch belongs to the old list, so it is cancelled before the items change.
        job?.cancel(); job = null
        header.channelLabel.text = ""; header.description.text = ""; shownProgram = null
        header.g431Schedule.text = ""
        items = channels
        header.detail.text = if (items.isEmpty()) ctx.getString(R.string.guide_no_channels) else clock.date(start)
        notifyDataSetChanged()
        if (enter && channels.isNotEmpty()) {
            val layoutManager = list.layoutManager as LinearLayoutManager
            // The identity check on this token stops a layout pass from an older submit from
            // focusing row 0 of a newer list.
            val token = items
            layoutManager.scrollToPositionWithOffset(0, 0)
            list.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    view.removeOnLayoutChangeListener(this)
                    if (running && items === token) {
                        list.findViewHolderForAdapterPosition(0)?.itemView?.requestFocusFromTouch()
                    }
                }
            })
        }
        // Posted so the first fetch runs after the new rows have been laid out and the visible
        // range is known.
        list.post { enqueue() }
    }
    /**
     * Schedules are dropped when the profile or server changed, or when the guide was stopped for
     * a minute or more.
     */
    fun resume() {
        clock = PlayerClock.from(ctx)
        val key = "${Session.profileId}|${Session.server}"
        val stale = SystemClock.elapsedRealtime() - pauseAt >= 60_000
        if (key != cacheOwner || stale) cache.evictAll()
        cacheOwner = key
        running = true
        ticker?.cancel()
        // Every ten seconds the overlay is redrawn and the live or future label is refreshed, so
        // the now marker and progress bars move without user input.
        ticker = scope.launch {
            while (running) {
                delay(10_000)
                list.invalidate()
                shownProgram?.let { showSchedule(it, System.currentTimeMillis()) }
            }
        }
        list.post {
            if (running) {
                repaint()
                // The preview goes to the focused row's channel, or else to the selected channel
                // if it is still in the list.
                val active = (list.focusedChild?.let(list::getChildViewHolder) as? Row)?.channel
                    ?: selectedId?.let { id -> items.firstOrNull { it.id == id } }
                preview(active)
                enqueue()
            }
        }
    }

    fun stop() {
        ticker?.cancel()
        ticker = null
        pointerTarget = null
        running = false
        job?.cancel()
        job = null
        pauseAt = SystemClock.elapsedRealtime()
    }

    fun focus() {
        if (items.isEmpty()) header.prev.requestFocus()
        else {
            val selected = items.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
            // Focus is moved only if it has not changed while the scroll was pending, so a user
            // who moved elsewhere is not pulled back.
            val owner = list.rootView.findFocus()
            list.scrollToPosition(selected)
            list.post {
                if (running && list.rootView.findFocus() === owner) {
                    list.findViewHolderForAdapterPosition(selected)?.itemView?.requestFocus()
                }
            }
        }
    }
    private fun enqueue() {
        // Only one loader runs at a time; scroll and focus calls that arrive while it is active
        // are covered by its loop.
        if (!running || job?.isActive == true || items.isEmpty()) return
        job = scope.launch {
            // Debounces fast scrolling so rows that fly past are not fetched.
            delay(180)
            while (running) {
                val manager = list.layoutManager as LinearLayoutManager
                val range = manager.findFirstVisibleItemPosition()..manager.findLastVisibleItemPosition()
                // The focused row gets its full day first; otherwise the first visible row with nothing cached.
                val retained = (list.focusedChild?.let(list::getChildViewHolder) as? Row)
                    ?.bindingAdapterPosition?.takeIf { it in range }?.let(items::getOrNull)
                val retainedEntry = retained?.id?.let(cache::get)
                val needing = retained?.takeUnless { retainedEntry?.extended == true }
                    ?: range.mapNotNull(items::getOrNull).firstOrNull { cache.get(it.id) == null }
                    ?: break
                val fetchRetained = needing === retained
                val result = if (fetchRetained) EpgRepository.guideDay(needing.id)
                    else EpgRepository.scheduleOrNull(needing.id)
                // ensureActive keeps a cancelled job, such as after submit or stop, from writing a
                // result for a list that is no longer shown.
                ensureActive(); cache.put(needing.id, Entry(result, fetchRetained))
                // Only rows for the fetched channel are repainted; other visible rows keep their
                // strips.
                for (i in 0 until list.childCount) {
                    val holder = list.getChildViewHolder(list.getChildAt(i)) as Row
                    if (holder.channel?.id == needing.id) paint(holder)
                }
            }
        }
    }
    private fun selectOrOpen(h: Row, at: Long? = null) {
        val channel = h.channel ?: return
        // A recycled holder that now belongs to another position is ignored.
        if (!running || items.getOrNull(h.bindingAdapterPosition)?.id != channel.id) return
        val target = channel.id to at
        // A second press on the same selected target plays it.
        val commit = pointerTarget == target && selectedId == channel.id
        at?.let { cursor = it }
        h.itemView.requestFocusFromTouch()
        selectedId = channel.id
        paint(h)
        pointerTarget = if (commit) null else target
        if (commit) play(channel)
        else { preview(channel); enqueue() }
    }
    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
        val root = LayoutInflater.from(ctx).inflate(R.layout.item_guide_timeline, parent, false)
        val row = Row(root)
        // Gaining focus makes the row the selected one and starts preview and loading; losing
        // focus also repaints so the focused cell background is removed.
        FocusEffects.apply(row.itemView, 1f) { hasFocus ->
            if (hasFocus) {
                pointerTarget = null
                selectedId = row.channel?.id; if (running) { preview(row.channel); enqueue() }
            }
            paint(row)
        }; row.itemView.setOnClickListener { selectOrOpen(row) }
        // Any key clears the pointer target, so a later click previews again before it plays.
        row.itemView.setOnKeyListener { _, key, event ->
            pointerTarget = null
            when {
                key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // Both key actions are consumed so the click listener does not run for a d-pad
                    // press; playing waits for a release that was not cancelled.
                    if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) row.channel?.let(play); true
                }
                event.action != KeyEvent.ACTION_DOWN -> false
                // Up leaves the grid only from the first row; other rows let the RecyclerView move
                // focus.
                key == KeyEvent.KEYCODE_DPAD_UP -> { if (row.bindingAdapterPosition == 0) { up(); true } else false }
                key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val horizontal = if (key == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1
                    // When the cursor is in no cell of this row, current is -1 and the press pages
                    // instead of stepping.
                    val current = row.segments.indexOfFirst { cursor in it.start until it.end }
                    val target = if (current >= 0) row.segments.getOrNull(current + horizontal) else null
                    when {
                        target != null -> { cursor = target.start; paint(row); true }
                        // Left at the earliest page hands control back through left instead of
                        // paging into the past.
                        horizontal < 0 && start <= base -> { left(); true }
                        else -> { page(horizontal); true }
                    }
                }
                else -> false
            }
        }
        return row
    }
    override fun onBindViewHolder(holder: Row, position: Int) {
        holder.channel = items[position]
        if (holder.itemView.hasFocus() && running) { selectedId = items[position].id; preview(items[position]) }
        val logo = items[position].logo
        // Cancels any pending load for the recycled view so an old channel's logo cannot arrive
        // late.
        CoilUtils.dispose(holder.logo)
        holder.logo.setImageDrawable(null)
        holder.logo.isVisible = logo.isNotBlank()
        if (logo.isNotBlank()) {
            val size = ctx.resources.getDimensionPixelSize(R.dimen.g431_logo)
            Coil.imageLoader(holder.logo.context).enqueue(ImageRequest.Builder(holder.logo.context).data(logo)
                .target(holder.logo)
                .size(size)
                .listener(object : ImageRequest.Listener {
                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        // Hides the logo only if the holder still shows the channel this request
                        // was made for.
                        if (holder.channel?.logo == logo) holder.logo.isVisible = false
                    }
                })
                .build())
        }
        holder.name.text = DisplayName.clean(items[position].name); paint(holder)
    }
    /**
     * Reattached rows may have been painted with an older window or cache, so they are rebuilt and
     * loading is queued.
     */
    override fun onViewAttachedToWindow(holder: Row) { super.onViewAttachedToWindow(holder); paint(holder); list.post { enqueue() } }
    private fun paint(h: Row) {
        val channel = h.channel ?: return
        val entry = cache.get(channel.id)
        val programs = entry?.programs
        // Picks the text for gaps: loading dots before any fetch, an error text when the fetch
        // gave null, unavailable when it gave an empty list, otherwise the gap text.
        val empty = when {
            entry == null -> R.string.g431_dots
            programs == null -> R.string.guide_error
            programs.isEmpty() -> R.string.epg_unavailable
            else -> R.string.guide_gap
        }
        // Cells are rebuilt from scratch on every paint, so strip children always match segments
        // by index.
        h.segments = GuideTimeline.cells(programs.orEmpty(), start)
        h.strip.removeAllViews()
        h.segments.forEach { cell ->
            val focused = h.itemView.hasFocus() && cursor in cell.start until cell.end
            val cellView = LayoutInflater.from(ctx).inflate(R.layout.item_guide_cell, h.strip, false) as TextView
            cellView.text = cell.program?.title ?: ctx.getString(empty)
            // The header follows the cell under the cursor on the focused row, or on the selected
            // row when focus is elsewhere, such as on the header buttons.
            if (focused || (channel.id == selectedId && cursor in cell.start until cell.end)) {
                if (focused) cellView.setBackgroundResource(focusedProgram)
                header.channelLabel.text = DisplayName.clean(channel.name)
                header.description.text = cell.program?.description.orEmpty()
                header.detail.text = cellView.text; shownProgram = cell.program
                if (cell.program != null) showSchedule(cell.program, System.currentTimeMillis())
                else header.g431Schedule.text = clock.date(cell.start)
            }
            cellView.contentDescription = "${h.name.text} · ${if (entry == null) ctx.getString(R.string.g431_loading) else cellView.text} · ${ctx.getString(R.string.guide_play)}"
            cellView.setOnClickListener { selectOrOpen(h, cell.start) }
            // Cells never take focus, so the d-pad stays on the row and the key handler moves the
            // cursor instead.
            cellView.isFocusable = false
            // Width is weighted by duration, so a 60-minute cell is twice as wide as a 30-minute
            // one.
            h.strip.addView(cellView, LinearLayout.LayoutParams(0, MATCH_PARENT, (cell.end - cell.start).toFloat()))
        }
    }

    private inner class LiveOverlay : RecyclerView.ItemDecoration() {
        private val red = ContextCompat.getColor(ctx, R.color.g431_now)
        private val track = ContextCompat.getColor(ctx, R.color.g431_track)
        private val fill = ContextCompat.getColor(ctx, R.color.text_primary)
        private val line = ctx.resources.getDimension(R.dimen.g431_line)
        private val bar = ctx.resources.getDimension(R.dimen.g431_progress)
        private val brush = Paint()

        /**
         * Draws a progress bar under each row's live cell and a single vertical now line across
         * the list.
         */
        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val now = System.currentTimeMillis()
            var x: Float? = null
            for (position in 0 until parent.childCount) {
                val row = parent.getChildViewHolder(parent.getChildAt(position)) as Row
                val stripLeft = parent.getChildAt(position).left + row.strip.left
                // The marker position is taken from the first row that yields one, so the line is
                // drawn once at the same x for every row.
                x = x ?: GuideVisual431.marker(now, start, stripLeft, row.strip.width)
                val index = row.segments.indexOfFirst { now in it.start until it.end }
                val cell = row.segments.getOrNull(index) ?: continue
                val fraction = GuideVisual431.progress(now, cell.program) ?: continue
                val view = row.strip.getChildAt(index) ?: continue
                val left = stripLeft + view.left.toFloat()
                // The bar is aligned to the bottom edge of the live cell within this row.
                val baseline = parent.getChildAt(position).y + row.strip.top + view.bottom
                brush.color = track
                canvas.drawRect(left, baseline - bar, left + view.width, baseline, brush)
                brush.color = fill
                // The fill covers fraction of the track, drawn over the same rectangle.
                canvas.drawRect(left, baseline - bar, left + view.width * fraction, baseline, brush)
            }
            x?.let { marker ->
                brush.color = red
                canvas.drawRect(marker - line / 2, 0f, marker + line / 2, parent.height.toFloat(), brush)
            }
        }
    }
}

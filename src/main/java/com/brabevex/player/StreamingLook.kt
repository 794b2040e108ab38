/*
 * Builds and fills the small views used on title screens: a language tag, a logo image with a text
 * fallback, age and dual-audio badges, and a row of round cast photos. Each function mutates the
 * views it is given, converts dp sizes with the display density, and sends images through Coil's
 * shared loader as asynchronous requests. PerformanceProfile.isLowResource selects smaller decode
 * sizes, turns off the crossfade and lowers the cast limit.
 */
package com.brabevex.player

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Presentation helpers shared by screens: language tags, logos, badges and
 * the TMDB cast row. Images are loaded with Coil.
 */
object StreamingLook {

    /**
     * Best-effort detection of dual-audio ("LAT/ENG") titles from the item name.
     */
    private val DUAL = Regex("(?i)(\\bdual\\b|\\blat\\s*/\\s*(eng|ing)\\b|\\blatino\\s*[-/+]\\s*ingl)")
    /**
     * Matches case-insensitively "dual" as a whole word; "lat/eng" or "lat/ing" with optional
     * spaces around the slash; or "latino" followed by -, / or + and "ingl". For example, "Film
     * (Latino-Inglés)" matches.
     */
    fun isDual(name: String): Boolean = DUAL.containsMatchIn(name)

    /** Language tag for an item; hidden for live channels or when no tag is found. */
    fun bindLanguageTag(view: TextView, item: MediaItemX) {
        // Live items never get a tag. For other items DisplayName.languageTag decides, and a null
        // result hides the view.
        val tag = if (item.kind == MediaKind.LIVE) null else DisplayName.languageTag(item.name)
        view.visibility = if (tag == null) View.GONE else View.VISIBLE
        // Text is set only when a tag exists, so a hidden view keeps whatever text it had before.
        if (tag != null) view.text = tag
    }

    /** Load a logo image; fall back to the text title when the URL is blank or loading fails. */
    fun bindLogo(logoView: ImageView, titleView: TextView, url: String) {
        // A blank URL skips loading entirely and shows the title text.
        if (url.isBlank()) {
            logoView.visibility = View.GONE
            titleView.visibility = View.VISIBLE
            return
        }
        val low = PerformanceProfile.isLowResource()
        val loader = coil.Coil.imageLoader(logoView.context)
        // Low-resource devices decode at 360x140 instead of 500x200 and skip the crossfade. The
        // listeners decide which of logo and title is visible when the request finishes; until
        // then both keep their current visibility.
        val req = coil.request.ImageRequest.Builder(logoView.context)
            .data(url).target(logoView).crossfade(!low)
            .size(if (low) 360 else 500, if (low) 140 else 200) // logos are landscape
            .listener(onError = { _, _ ->
                logoView.visibility = View.GONE
                titleView.visibility = View.VISIBLE
            }, onSuccess = { _, _ ->
                logoView.visibility = View.VISIBLE
                titleView.visibility = View.GONE
            }).build()
        loader.enqueue(req)
    }

    /** Age-rating badge (e.g. "16"). Plain styled TextView. */
    fun ageBadge(parent: View, text: String): TextView {
        val ctx = parent.context
        // Density converts dp to pixels: at density 2.0, the 8 dp horizontal padding is 16 px and
        // the 3 dp vertical padding is 6 px.
        val d = parent.resources.displayMetrics.density
        val badge = TextView(ctx)
        badge.text = text
        badge.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
        badge.textSize = 11f
        badge.typeface = android.graphics.Typeface.DEFAULT_BOLD
        badge.setBackgroundResource(R.drawable.badge_age)
        val padH = (8 * d).toInt()
        val padV = (3 * d).toInt()
        badge.setPadding(padH, padV, padH, padV)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The end margin reuses the horizontal padding, so adjacent badges are spaced by the same
        // amount.
        lp.marginEnd = padH
        lp.gravity = Gravity.CENTER_VERTICAL
        // parent supplies only the context and resources; the badge is not added to it, and its
        // layout params assume a LinearLayout container.
        badge.layoutParams = lp
        return badge
    }

    /** Dual-audio badge: the age badge with the dual background. */
    fun dualBadge(parent: View): TextView {
        val label = parent.context.getString(R.string.badge_dual_long)
        val badge = ageBadge(parent, label)          // reuse layout/padding/margins
        // Only the background differs from the age badge.
        badge.setBackgroundResource(R.drawable.badge_dual)
        return badge
    }

    /**
     * Fill a horizontal LinearLayout with round cast photos and names (Coil).
     * The scroller is hidden when there is no cast; low-resource devices show
     * at most 6. When onPick is given, members with a TMDB id become focusable
     * and clickable; passing null keeps the cast non-clickable.
     */
    fun bindCast(
        row: LinearLayout,
        scroller: View,
        cast: List<TmdbCast>,
        photoDp: Int = 64,
        max: Int = 8,
        onPick: ((TmdbCast) -> Unit)? = null
    ) {
        // Existing children are cleared first, so binding again never appends duplicates, even
        // when the new list is empty.
        row.removeAllViews()
        // Low-resource devices are capped at the smaller of max and 6: with the default of 8 they
        // show 6, and with max 4 they still show 4.
        val list = cast.take(if (PerformanceProfile.isLowResource()) minOf(max, 6) else max)
        if (list.isEmpty()) { scroller.visibility = View.GONE; return }
        val d = row.resources.displayMetrics.density
        val photoPx = (photoDp * d).toInt()
        for (p in list) {
            val item = LinearLayout(row.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                // Each column is 22 dp wider than the photo to leave room for two-line names. At
                // 64 dp and density 2.0 the photo is 128 px and the column is 172 px.
                layoutParams = LinearLayout.LayoutParams((photoPx + 22 * d).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = (6 * d).toInt() }
            }
            val img = ImageView(row.context).apply {
                layoutParams = LinearLayout.LayoutParams(photoPx, photoPx)
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = p.name
                setBackgroundResource(R.drawable.cast_ring)
                setPadding((2 * d).toInt(), (2 * d).toInt(), (2 * d).toInt(), (2 * d).toInt())
            }
            // The request is sized to the photo's pixel box and circle-cropped; a missing photo or
            // a failed load shows cast_placeholder.
            val url = p.photo
            val loader = coil.Coil.imageLoader(img.context)
            val req = coil.request.ImageRequest.Builder(img.context)
                .data(url).target(img).size(photoPx, photoPx)
                .transformations(coil.transform.CircleCropTransformation())
                .placeholder(R.drawable.cast_placeholder)
                .error(R.drawable.cast_placeholder).build()
            loader.enqueue(req)
            val name = TextView(row.context).apply {
                text = p.name
                setTextColor(ContextCompat.getColor(row.context, R.color.text_primary))
                textSize = 10f
                maxLines = 2
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(0, (4 * d).toInt(), 0, 0)
            }
            item.addView(img)
            item.addView(name)
            // Only members with a positive id become interactive, which matches
            // TitleOpener.openPerson ignoring ids of 0 or less.
            if (onPick != null && p.id > 0) {
                item.isFocusable = true
                item.isClickable = true
                item.setBackgroundResource(R.drawable.nav_item_focus)
                item.setPadding((2 * d).toInt(), (4 * d).toInt(), (2 * d).toInt(), (4 * d).toInt())
                item.setOnClickListener { onPick(p) }
                com.brabevex.player.ui.FocusEffects.apply(item, 1.08f)
            }
            row.addView(item)
        }
        // The scroller is made visible only after at least one item has been added.
        scroller.visibility = View.VISIBLE
    }

}

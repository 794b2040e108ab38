/*
 * Fills and shows the mini guide overlay with channels loaded off the main thread. It shows either
 * the recent history or a short window around the current stream, then scrolls to and focuses the
 * current channel.
 */
package com.brabevex.player

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.brabevex.player.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlayerActivity.showMiniGuide(recentOnly: Boolean) {
    val all = withContext(Dispatchers.IO) { ContentGuard.visibleChannels(this@showMiniGuide, LiveChannelCache.loadBundle(this@showMiniGuide)) }
    if (all.isEmpty()) return
    val items = if (recentOnly) {
        val byId = LinkedHashMap<String, Channel>().apply { all.forEach { put(it.id, it) } }
        // History ids that are no longer visible are dropped, and history order is kept.
        ChannelHistory.recent(this).mapNotNull { byId[it] }
    } else {
        // Window of channels starting a third of its size before the current one
        val currentIndex = all.indexOfFirst { it.id == streamId }.coerceAtLeast(0)
        val windowSize = if (PerformanceProfile.isLowResource()) 8 else 12
        val start = (currentIndex - windowSize / 3).coerceAtLeast(0)
        all.subList(start, minOf(start + windowSize, all.size))
    }
    guideItems.clear()
    guideItems.addAll(items)
    miniGuideAdapter.notifyDataSetChanged()
    b.miniGuideTitle.setText(if (recentOnly) R.string.recent_channels else R.string.mini_guide)
    b.miniGuideOverlay.visibility = View.VISIBLE
    // When the current stream is absent, selection falls back to the first row.
    val selectedIndex = guideItems.indexOfFirst { it.id == streamId }.coerceAtLeast(0)
    val layout = b.miniGuideList.layoutManager as LinearLayoutManager
    layout.scrollToPositionWithOffset(selectedIndex, 0)
    // The two nested posts let the scroll lay out before the row view is fetched. If that row is
    // missing or won't take focus, the list takes focus.
    b.miniGuideList.post {
        b.miniGuideList.post {
            val child = layout.findViewByPosition(selectedIndex)
            if (child == null || !child.requestFocus()) {
                b.miniGuideList.requestFocus()
            }
        }
    }
}

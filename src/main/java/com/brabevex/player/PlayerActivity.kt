// Shell: completed by the player issue.
package com.brabevex.player

import androidx.recyclerview.widget.RecyclerView
import com.brabevex.player.databinding.ActivityPlayerBinding

class PlayerActivity : LocalizedActivity() {
    internal lateinit var b: ActivityPlayerBinding
    internal var streamId: String? = null
    internal val guideItems = mutableListOf<Channel>()
    internal lateinit var miniGuideAdapter: RecyclerView.Adapter<*>

    internal fun chooseBuffer() {}

    internal fun choosePlayerAspect() {}

    internal fun launchMultiview() {}

    internal fun showConnection() {}

    /** Season and episode numbers of an episode item. */
    internal fun episodeSeason(item: MediaItemX): Pair<Int, Int> = 0 to 0
}

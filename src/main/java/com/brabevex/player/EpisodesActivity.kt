/*
 * Holds the pattern that pulls an episode number out of a name.
 *
 * Shows one series' episodes grouped by season and starts playback of a chosen episode with the
 * episodes after it as a queue. onCreate fills the screen from the launching extras, then fetches
 * the episode list and TMDB details at the same time. The episode result is sorted into `all` and
 * split into season tabs, and `showSeason` copies the selected season into `shown` for the episode
 * row. Once TMDB details arrive and set `tmdbId`, `enrichSelectedSeason` fills in blank episode
 * art, plots and titles one season at a time, and only once per season.
 */
package com.brabevex.player

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.brabevex.player.databinding.ActivityEpisodesBinding
import com.brabevex.player.ui.FocusEffects
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Regex

/**
 * Matches a standalone "E" plus digits; "Capitulo E12" captures "12".
 */
internal val EPISODE_NUM = Regex("\\bE(\\d+)\\b")

/**
 * Series detail screen: backdrop, title, metadata, a horizontal season strip and the episodes of the
 * selected season. The list opens from the launching extras; TMDB details and episode data are filled in
 * in the background.
 */
class EpisodesActivity : LocalizedActivity() {

    private lateinit var binding: ActivityEpisodesBinding

    /** Every episode of the series, sorted by season, episode number and name. */
    private val all = mutableListOf<MediaItemX>()

    /** The episodes of the selected season, backing the episode list. */
    private val shown = mutableListOf<MediaItemX>()
    private lateinit var episodes: EpisodeAdapter
    private lateinit var seasonAdapter: SeasonAdapter
    private var selectedSeason = "1"
    /**
     * Zero until TMDB details arrive; enrichment does nothing while it is zero or negative.
     */
    private var tmdbId = 0
    /**
     * Seasons whose TMDB episode fetch has started; a season is added before its fetch, so a
     * season that returns no data is not asked for again.
     */
    private val enrichedSeasons = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEpisodesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val seriesId = intent.getStringExtra("seriesId").orEmpty()
        val seriesName = intent.getStringExtra("name").orEmpty()
        val seriesImage = intent.getStringExtra("image").orEmpty()
        val prefillPlot = intent.getStringExtra("plot").orEmpty()
        val prefillYear = intent.getStringExtra("year").orEmpty()
        val prefillRating = intent.getStringExtra("rating").orEmpty()
        val prefillBackdrop = intent.getStringExtra("backdrop").orEmpty()
        // Leaves before any view is wired when there is no series id or Session.restore reports
        // false.
        if (seriesId.isEmpty() || !Session.restore(this)) { finish(); return }

        // Prefill from the launching card's extras.
        binding.title.text = DisplayName.clean(seriesName)
        binding.overview.text = prefillPlot
        binding.meta.text = CatalogLabels431.text(seriesName, prefillYear, prefillRating)

        // The backdrop extra is preferred over the card image, and it is decoded at 960x540
        // instead of 1280x720 on low-resource devices.
        binding.backdrop.load(prefillBackdrop.ifBlank { seriesImage }) {
            size(
                if (PerformanceProfile.isLowResource()) 960 else 1280,
                if (PerformanceProfile.isLowResource()) 540 else 720
            )
        }

        binding.back.setOnClickListener { finish() }
        FocusEffects.apply(binding.back, 1.03f)

        // Built only from the extras with an empty ext, so toggling the favorite never waits on
        // the fetches below.
        val favorite = MediaItemX(
            id = seriesId, name = seriesName, image = seriesImage, categoryId = "", ext = "",
            kind = MediaKind.SERIES, plot = prefillPlot, year = prefillYear,
            rating = prefillRating, backdrop = prefillBackdrop
        )

        fun updateFavorite() {
            binding.btnFavoriteLabel.setText(if (Favorites.has(this, favorite)) {
                R.string.fav_remove
            } else {
                R.string.fav_add
            })
        }

        binding.btnFavorite.setOnClickListener {
            Favorites.toggle(this, favorite)
            updateFavorite()
        }
        updateFavorite()
        FocusEffects.apply(binding.btnFavorite, 1.03f)

        FocusEffects.apply(binding.trailer, 1.03f)

        episodes = EpisodeAdapter(shown) { item ->
            // The episodes after this one are passed on as the player's next-up queue.
            val index = all.indexOfFirst { it.id == item.id }
            // The queue runs on through later seasons because `all` is sorted across the whole
            // series; an id not found in `all` gives no queue.
            val following = if (index >= 0) all.drop(index + 1) else emptyList()
            ResumePrompt.launch(this, Intent(this, PlayerActivity::class.java)
                .putExtra("vodId", item.id)
                .putExtra("ext", item.ext)
                .putExtra("kind", "series")
                .putExtra("name", item.name)
                .putExtra("image", item.art)
                .putExtra("seriesId", seriesId)
                .putExtra("pauseTitle", binding.title.text.toString())
                .putExtra("plot", binding.overview.text.toString())
                .putExtra("nextQueue", JSONArray().apply {
                    // At most 20 follow; for example, choosing index 5 of 30 queues indices 6
                    // through 25.
                    following.take(20).forEach { episode ->
                        put(JSONObject()
                            .put("id", episode.id).put("ext", episode.ext).put("name", episode.name))
                    }
                }.toString()))
        }
        binding.list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.list.adapter = episodes
        // Used for episodes without their own art; TMDB details may replace it later.
        episodes.fallbackArt = prefillBackdrop.ifBlank { seriesImage }

        // The selected season is passed as a supplier, so each tab reads the current value when it
        // is bound.
        seasonAdapter = SeasonAdapter(emptyList(), { selectedSeason }, { season ->
            val previous = seasonAdapter.items.indexOf(selectedSeason)
            selectedSeason = season
            val target = seasonAdapter.items.indexOf(season)
            // Repaint the previously and newly selected tabs.
            if (previous >= 0) seasonAdapter.notifyItemChanged(previous)
            if (target >= 0 && target != previous) seasonAdapter.notifyItemChanged(target)
            keepSeasonFocused()
            showSeason()
        })
        binding.seasons.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.seasons.adapter = seasonAdapter

        // Both fetches start together, but only the episodes are awaited first, so the list
        // appears without waiting for TMDB.
        lifecycleScope.launch {
            val episodeFetch = async { fetchEpisodes(seriesId) }
            val tmdbFetch = async { fetchTmdbDetails(seriesName, prefillYear) }
            val fetched = episodeFetch.await()
            // Sorting is numeric, so "T1 E2 a", "T1 E10 b" and "T2 E3 c" order as E2, E10, E3 with
            // seasons ["1","2"]; strings such as "02" and "2" stay separate tabs that sort
            // together.
            val (ordered, seasons) = withContext(Dispatchers.Default) {
                val ordered = fetched.map { Triple(it, seasonOf(it), episodeOf(it)) }
                    .sortedWith(compareBy({ it.second.toIntOrNull() ?: Int.MAX_VALUE },
                        { it.third }, { it.first.name }))
                ordered.map { it.first } to
                    ordered.map { it.second }.distinct().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
            }
            all += ordered
            selectedSeason = seasons.firstOrNull() ?: "1"
            seasonAdapter.items = seasons
            seasonAdapter.notifyDataSetChanged()
            // The enrichment called from here does nothing yet because `tmdbId` is still zero; the
            // call further down fetches the first season.
            showSeason()
            binding.loading.visibility = View.GONE
            binding.empty.visibility = if (all.isEmpty()) View.VISIBLE else View.GONE

            val details = tmdbFetch.await()
            if (details != null) {
                tmdbId = details.tmdbId
                binding.title.text = details.title
                // Keeps the earlier fallback when TMDB has no backdrop; the notify below repaints
                // rows that use it.
                episodes.fallbackArt = details.backdrop.ifBlank { episodes.fallbackArt }
                episodes.notifyDataSetChanged()
                binding.overview.text = details.overview
                    .ifBlank { prefillPlot }.ifBlank { getString(R.string.no_description) }
                binding.genres.text = details.genres
                binding.meta.text = CatalogLabels431.text(
                    seriesName, details.year, details.rating,
                    if (details.seasons > 0) getString(R.string.season_count, details.seasons) else "",
                    prefillYear,
                    prefillRating,
                    true
                )
                binding.backdrop.load(details.backdrop.ifBlank { seriesImage }) {
                    size(
                        if (PerformanceProfile.isLowResource()) 960 else 1280,
                        if (PerformanceProfile.isLowResource()) 540 else 720
                    )
                }
                // The first enrichment that can run, since `tmdbId` has only just been set.
                enrichSelectedSeason()
            } else if (prefillPlot.isBlank()) {
                binding.overview.setText(R.string.no_description)
            }

            if (seasons.isNotEmpty()) binding.seasons.requestFocus()

            val dual = StreamingLook.isDual(seriesName)
            // Added now so the badge shows even without TMDB extras; the age box is cleared and
            // rebuilt below when extras arrive.
            if (dual) binding.ageBox.addView(StreamingLook.dualBadge(binding.ageBox))

            if (details == null) return@launch
            val extras = Tmdb.extras(details.tmdbId, true)
            if (extras != null) {
                StreamingLook.bindLogo(binding.logo, binding.title, extras.logo)
                binding.ageBox.removeAllViews()
                if (extras.age.isNotBlank()) binding.ageBox.addView(
                    StreamingLook.ageBadge(binding.ageBox, extras.age))
                // Re-added after the clear so it follows the age badge.
                if (dual) binding.ageBox.addView(StreamingLook.dualBadge(binding.ageBox))
                // The trailer button is given a visibility and a click handler only here, when a
                // trailer exists and Trailer.allowed agrees.
                if (extras.trailer.isNotBlank() && Trailer.allowed(this@EpisodesActivity)) {
                    binding.trailer.visibility = View.VISIBLE
                    binding.trailer.setOnClickListener { Trailer.open(this@EpisodesActivity, extras.trailer) }
                }
            }
        }
    }

    /** The panel's episodes of the series (get_series_info), read with the session's credentials. */
    private suspend fun fetchEpisodes(seriesId: String): List<MediaItemX> =
        XtreamApi.episodes(Session.server, Session.user, Session.pass, seriesId)

    /** TMDB details of the series, or null when TMDB has no match. */
    private suspend fun fetchTmdbDetails(name: String, year: String): TmdbDetails? = Tmdb.details(name, true, year)

    /** "T1 ..." → "1"; names without a season prefix count as season "1". */
    private fun seasonOf(item: MediaItemX): String = seasonPattern.find(item.name)?.groupValues?.get(1) ?: "1"

    /** Moves focus to the selected season tab once the strip has been rebound. */
    private fun keepSeasonFocused() {
        val selectedIndex = seasonAdapter.items.indexOf(selectedSeason)
        if (selectedIndex < 0) return
        // Posted because the tab's view holder may not exist until the strip has been laid out
        // after the notify calls.
        binding.seasons.post {
            binding.seasons.findViewHolderForAdapterPosition(selectedIndex)?.itemView?.requestFocus()
        }
    }

    /**
     * Rebuilds `shown` from `all`, so episodes changed by enrichment appear on the next call.
     */
    private fun showSeason() {
        // Captured before the clear, because rebinding can drop focus from the row.
        val listWasFocused = binding.list.hasFocus()
        shown.clear()
        shown += all.filter { seasonOf(it) == selectedSeason }
        episodes.notifyDataSetChanged()
        // Keep focus on the episode row if it had it before the refresh.
        if (listWasFocused) binding.list.post {
            if (!binding.list.hasFocus()) binding.list.requestFocus()
        }
        binding.count.text = getString(R.string.episode_count, shown.size)
        enrichSelectedSeason()
    }

    private fun enrichSelectedSeason() {
        // The id and season are copied so the coroutine works on the season that was selected at
        // launch, even if the user switches tabs during the fetch.
        val seriesTmdbId = tmdbId
        val season = selectedSeason
        // A season that does not parse as an Int has no TMDB season number and is skipped.
        val number = season.toIntOrNull() ?: return
        if (seriesTmdbId <= 0 || !enrichedSeasons.add(season)) return
        lifecycleScope.launch {
            // Keyed by episode number; if two episodes share a number, the last one wins.
            val details = Tmdb.episodes(seriesTmdbId, number).associateBy { it.number }
            if (details.isEmpty()) return@launch
            // Updates `all` in place; `shown` keeps the old copies until `showSeason` runs again.
            for (index in all.indices) {
                val item = all[index]
                if (seasonOf(item) != season) continue
                val episode = details[episodeOf(item)] ?: continue
                if (episode.name.isNotBlank()) episodes.titles[item.id] = episode.name
                // Only blank fields are filled, so art and plots from the episode source are never
                // replaced.
                all[index] = item.copy(
                    image = item.image.ifBlank { episode.still },
                    plot = item.plot.ifBlank { episode.overview }
                )
            }
            // Repaints only if that season is still selected; otherwise the new data shows when
            // the user returns to it.
            if (selectedSeason == season) showSeason()
        }
    }

    companion object {
        /**
         * Needs a "T" and digits at the very start followed by whitespace; "T1E2 x" has no match and
         * counts as season "1".
         */
        internal val seasonPattern = Regex("^T(\\d+)\\s")
    }
    private val episodePattern = Regex("\\bE(\\d+)\\b")
    /**
     * Names with no standalone "E" number count as episode 0, so they sort first in their season
     * and match only a TMDB episode numbered 0.
     */
    private fun episodeOf(item: MediaItemX): Int = episodePattern.find(item.name)?.groupValues?.get(1)?.toIntOrNull() ?: 0
}

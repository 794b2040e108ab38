/*
 * Shows the detail screen for one movie, starting from the values passed in the launching intent
 * and filling them in further once network data arrives. The title, plot, meta line and backdrop
 * are shown at once from the intent. A lifecycle coroutine then fetches catalog info and TMDB
 * details side by side and merges them, taking catalog values first. A second TMDB call then adds
 * the logo, age badge, cast, trailer, collection and recommendations. The play button's label
 * follows stored playback progress and is refreshed on every resume.
 */
package com.brabevex.player

import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.brabevex.player.databinding.ActivityMovieDetailBinding
import com.brabevex.player.ui.FocusEffects
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class MovieDetailActivity : LocalizedActivity() {
    private lateinit var binding: ActivityMovieDetailBinding
    /**
     * Year shown after loading, preferring the catalog over TMDB; it stays empty until the
     * coroutine sets it, and it backs the player's "year" extra when the intent had none.
     */
    private var shownYear = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMovieDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val item = MediaItemX(
            id = intent.getStringExtra("id").orEmpty(),
            name = intent.getStringExtra("name").orEmpty(),
            image = intent.getStringExtra("image").orEmpty(),
            categoryId = "",
            kind = MediaKind.MOVIE,
            ext = intent.getStringExtra("ext").orEmpty(),
            rating = intent.getStringExtra("rating").orEmpty(),
            plot = intent.getStringExtra("plot").orEmpty(),
            year = intent.getStringExtra("year").orEmpty(),
            backdrop = intent.getStringExtra("backdrop").orEmpty()
        )
        // Leaves before any view is filled when there is no id or the session cannot be restored,
        // since the coroutine below reads Session.server, user and pass.
        if (item.id.isBlank() || !Session.restore(this)) { finish(); return }

        binding.title.text = DisplayName.clean(item.name)
        binding.overview.text = item.plot
        binding.meta.text = CatalogLabels431.text(item.name, item.year, item.rating)
        // Uses the poster when there is no backdrop, and decodes at 960x540 on low-resource
        // devices or 1280x720 otherwise.
        binding.backdrop.load(item.backdrop.ifBlank { item.image }) {
            size(if (PerformanceProfile.isLowResource()) 960 else 1280,
                 if (PerformanceProfile.isLowResource()) 540 else 720)
        }

        binding.back.setOnClickListener { finish() }
        binding.play.setOnClickListener {
            ResumePrompt.launch(this, Intent(this, PlayerActivity::class.java).apply {
                putExtra("vodId", item.id)
                putExtra("ext", item.ext)
                putExtra("kind", "movie")
                putExtra("name", item.name)
                putExtra("image", item.art)
                // Passes the plot and title as currently shown, so pressing play after loading
                // sends the merged text instead of the intent's.
                putExtra("plot", binding.overview.text.toString())
                putExtra("year", item.year.ifBlank { shownYear })
                putExtra("pauseTitle", binding.title.text.toString())
            })
        }
        binding.favorite.setOnClickListener {
            Favorites.toggle(this, item)
            // Relabels from the stored state right after the toggle, so the label matches whatever
            // Favorites now holds.
            updateFavorite(item)
        }
        updateFavorite(item)

        FocusEffects.apply(binding.back, 1.03f)
        FocusEffects.apply(binding.play, 1.03f)
        FocusEffects.apply(binding.favorite, 1.03f)
        FocusEffects.apply(binding.trailer, 1.03f)
        FocusEffects.apply(binding.saga, 1.03f)
        binding.moreRow.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Listens on the view tree, so it sees focus moving anywhere in the window, not only
        // inside moreRow.
        binding.moreRow.viewTreeObserver.addOnGlobalFocusChangeListener { _, focused ->
            // When the focus reaches the "More like this" row, scroll the page
            // down so the row is visible; the action buttons scroll back to the top.
            if (focused != null && binding.moreRow.findContainingItemView(focused) != null) {
                binding.scroll.smoothScrollTo(0, binding.moreTitle.top)
            } else if (focused == binding.play || focused == binding.favorite ||
                focused == binding.trailer || focused == binding.saga) {
                binding.scroll.smoothScrollTo(0, 0)
            }
        }
        updatePlayLabel(item)

        lifecycleScope.launch {
            // Both lookups start before either is awaited, so they run at the same time; awaiting
            // the catalog first does not hold back the TMDB request.
            val details = async {
                XtreamApi.vodInfo(Session.server, Session.user, Session.pass, item.id)
            }
            val tmdb = async {
                Tmdb.details(item.name, false, item.year)
            }
            val catalog = details.await()
            val meta = tmdb.await()
            // Without a year of our own, look the title up again with the
            // catalog's year when the first match has a different year.
            val catalogYear = catalog?.year.orEmpty()
            // For example, with no intent year, a catalog year of "2019" and a TMDB match from
            // "2004", the title is looked up again with "2019". If that second lookup returns
            // null, the first match is kept. The catalog year must be exactly four characters
            // long.
            val safeMeta = if (meta != null && item.year.isBlank() &&
                catalogYear.length == 4 && !meta.year.startsWith(catalogYear)
            ) Tmdb.details(item.name, false, catalogYear) ?: meta else meta
            binding.loading.isVisible = false
            // When both sources fail, the intent values stay on screen and only a blank plot is
            // replaced by the placeholder text.
            if (safeMeta == null && catalog == null) {
                if (item.plot.isBlank()) binding.overview.setText(R.string.no_description)
            } else {
                binding.title.text = safeMeta?.title.orEmpty().ifBlank { DisplayName.clean(item.name) }
                // The plot is chosen in this order: catalog, then the intent's plot, then the TMDB
                // overview, then the placeholder string.
                binding.overview.text = catalog?.plot.orEmpty().ifBlank {
                    item.plot.ifBlank { safeMeta?.overview.orEmpty().ifBlank { getString(R.string.no_description) } }
                }
                binding.genres.text = catalog?.genre.orEmpty().ifBlank { safeMeta?.genres.orEmpty() }
                shownYear = catalog?.year.orEmpty().ifBlank { safeMeta?.year.orEmpty() }
                val rating = catalog?.rating.orEmpty()
                val duration = catalog?.duration.orEmpty().ifBlank { safeMeta?.runtime.orEmpty() }
                // When the TMDB rating yields no score, the meta line falls back to the rating
                // from the intent.
                val scored = CatalogLabels431.score(safeMeta?.rating.orEmpty())
                binding.meta.text = CatalogLabels431.text(item.name, shownYear, rating, duration, item.year, scored ?: item.rating)
                binding.backdrop.load(catalog?.backdrop.orEmpty().ifBlank {
                    safeMeta?.backdrop.orEmpty().ifBlank { item.backdrop.ifBlank { item.image } }
                }) {
                    size(if (PerformanceProfile.isLowResource()) 960 else 1280,
                         if (PerformanceProfile.isLowResource()) 540 else 720)
                }
            }
            binding.play.requestFocus()
            val dual = StreamingLook.isDual(item.name)
            // Added now so the dual badge appears even if the extras never load.
            if (dual) binding.ageBox.addView(StreamingLook.dualBadge(binding.ageBox))
            // A catalog TMDB id counts only when it is positive. With no id from either source the
            // coroutine ends here, so the badges, cast, trailer, saga and recommendations below
            // are never set.
            val tmdbId = catalog?.tmdbId?.takeIf { it > 0 } ?: safeMeta?.tmdbId ?: return@launch
            val extra = Tmdb.extras(tmdbId, false) ?: return@launch
            StreamingLook.bindLogo(binding.logo, binding.title, extra.logo)
            // Clears the badges before re-adding them, which avoids a second dual badge and puts
            // the age badge first.
            binding.ageBox.removeAllViews()
            if (extra.age.isNotBlank()) binding.ageBox.addView(StreamingLook.ageBadge(binding.ageBox, extra.age))
            if (dual) binding.ageBox.addView(StreamingLook.dualBadge(binding.ageBox))
            StreamingLook.bindCast(binding.castRow, binding.castScroll, extra.cast) {
                TitleOpener.openPerson(this@MovieDetailActivity, it)
            }
            // The trailer button is shown only when there is a trailer value and Trailer.allowed
            // agrees.
            if (extra.trailer.isNotBlank() && Trailer.allowed(this@MovieDetailActivity)) {
                binding.trailer.isVisible = true
                binding.trailer.setOnClickListener { Trailer.open(this@MovieDetailActivity, extra.trailer) }
            }
            // A collection needs both a positive id and a name before its button appears.
            if (extra.collectionId > 0 && extra.collectionName.isNotBlank()) {
                binding.saga.text = getString(R.string.saga_button, extra.collectionName)
                binding.saga.isVisible = true
                binding.saga.setOnClickListener {
                    TitleOpener.openCollection(this@MovieDetailActivity, extra.collectionId, extra.collectionName)
                }
            }
            // "More like this": only recommended titles that the catalog has,
            // without this title itself.
            val owned = TmdbMatch.owned(this@MovieDetailActivity, extra.recommendations, MediaKind.MOVIE, 16)
                .filter { it.id != item.id }
            // Needs at least two titles after this movie is removed. For example, three catalog
            // matches that include this movie leave two, and the row is shown.
            if (owned.size >= 2) {
                binding.moreRow.adapter = SimplePosterAdapter(owned) { picked ->
                    TitleOpener.open(this@MovieDetailActivity, picked)
                }
                binding.moreTitle.isVisible = true
                binding.moreRow.isVisible = true
            }
        }
    }

    /**
     * Reads the current favorite state each time instead of tracking it in a field.
     */
    private fun updateFavorite(item: MediaItemX) {
        binding.favoriteLabel.setText(
            if (Favorites.has(this, item)) R.string.fav_remove else R.string.fav_add
        )
    }

    override fun onResume() {
        super.onResume()
        // Returns early while binding is not yet assigned, so the label is never set on an unbound
        // view.
        if (!::binding.isInitialized) return
        // Reads the id from the intent again, because the item built in onCreate is not kept. This
        // refreshes the label after returning from the player.
        val movieId = intent.getStringExtra("id").orEmpty()
        binding.playLabel.setText(
            if (PlaybackProgress.get(this, MediaKind.MOVIE, movieId) != null) R.string.resume
            else R.string.play
        )
    }

    /**
     * Shows "resume" whenever PlaybackProgress has an entry for this movie, the same choice
     * onResume makes.
     */
    private fun updatePlayLabel(item: MediaItemX) {
        binding.playLabel.setText(
            if (PlaybackProgress.get(this, MediaKind.MOVIE, item.id) != null) R.string.resume
            else R.string.play
        )
    }
}

/*
 * The settings screen: one row per setting of ActivitySettingsBinding. Each row hands its work to
 * the helper that already exists for it (the account and expiry, the services, the player
 * preferences, the sleep timer, hidden categories, parental control and kids mode, the speed test,
 * the DNS diagnostics, the update check and logout), and the value beside it is read back from
 * where that helper stores it. Opened with createFamilyPin, the screen asks for a new family PIN
 * at once and returns RESULT_OK when one is saved.
 */
package com.brabevex.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.format.Formatter
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.brabevex.player.databinding.ActivitySettingsBinding
import com.brabevex.player.databinding.DialogSpeedTestBinding
import com.brabevex.player.tools43.Tools43
import com.brabevex.player.ui.FocusEffects
import com.brabevex.player.ui.TvKeyboard
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * b is assigned only after both guards in onCreate pass. Every click handler and helper below
 * reads it without checking, and onResume checks ::b.isInitialized before touching it.
 */
class SettingsActivity : LocalizedActivity() {
    internal lateinit var b: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A locked kids profile never sees this screen, as in ServicesActivity.
        if (KidsMode.lockedProfile(this).isNotEmpty() || !Session.restore(this)) return finish()
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.back.setOnClickListener { finish() }
        DistributionUi.bind(this, b.distributionActions)
        b.valUser.text = Session.user
        b.valServer.text = Session.server
        // cachedExpiry is called inside lifecycleScope, so the expiry label fills in after the
        // screen is shown. A null value becomes an empty string, and toLongOrNull turns that into
        // null, so the label is simply left empty.
        lifecycleScope.launch {
            val raw = cachedExpiry(this@SettingsActivity, Session.snapshot()).orEmpty()
            // The panel sends exp_date in epoch seconds; anything else is shown as sent.
            b.valExpiry.text = raw.toLongOrNull()?.let {
                // Seconds are multiplied by 1000 because Date takes milliseconds: 86400 becomes
                // Date(86400000). The result is formatted in the device's long date style.
                android.text.format.DateFormat.getLongDateFormat(this@SettingsActivity).format(Date(it * 1000))
            } ?: raw
        }
        b.rowServices.setOnClickListener { startActivity(Intent(this, ServicesActivity::class.java)) }
        b.rowRefresh.setOnClickListener {
            // Home is singleTop: CLEAR_TOP hands it the intent in onNewIntent, which reloads.
            startActivity(
                Intent(this, HomeActivity::class.java)
                    .putExtra(HomeActivity.FORCE_REFRESH, true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            finish()
        }
        b.valCache.text = cacheSizeLabel()
        // Clearing runs in lifecycleScope, so it is cancelled if this screen is destroyed before
        // it finishes.
        b.rowClearCache.setOnClickListener { lifecycleScope.launch { clearCacheAndRefresh(this@SettingsActivity) } }

        // Each list row follows the same pattern. The options come from the builders below, the
        // stored value is passed as current, and the setter saves only a value that differs from
        // it.
        b.rowPlayerEngine.setOnClickListener {
            choose(R.string.settings_engine, engines(), PlayerPreferences.engine(this)) { PlayerPreferences.setEngine(this, it) }
        }
        b.rowAspectRatio.setOnClickListener {
            choose(R.string.aspect_ratio, aspects(), PlayerPreferences.aspect(this)) { PlayerPreferences.setAspect(this, it) }
        }
        // Autoplay needs no dialog: the click flips the stored flag, and showPreferences repaints
        // both the switch and its On/Off text from storage.
        b.rowAutoplayNext.setOnClickListener {
            PlayerPreferences.setAutoplayNext(this, !PlayerPreferences.autoplayNext(this))
            showPreferences()
        }
        b.rowAudioLanguage.setOnClickListener {
            choose(R.string.settings_audio_language, audioLanguages(), PlayerPreferences.audioLanguage(this)) {
                PlayerPreferences.setAudioLanguage(this, it)
            }
        }
        b.rowSubtitleLanguage.setOnClickListener {
            choose(R.string.settings_subtitle_language, subtitleLanguages(), PlayerPreferences.subtitleLanguage(this)) {
                PlayerPreferences.setSubtitleLanguage(this, it)
            }
        }
        b.rowLivePreview.setOnClickListener {
            choose(R.string.settings_live_preview, previews(), PlayerPreferences.livePreviewMode(this)) {
                PlayerPreferences.setLivePreviewMode(this, it)
            }
        }
        b.rowInterfaceLanguage.setOnClickListener {
            choose(R.string.settings_interface_language, interfaceLanguages(), PlayerPreferences.interfaceLanguage(this)) {
                PlayerPreferences.setInterfaceLanguage(this, it)
                // The new language is saved before recreate. The rebuilt activity then reads it
                // and loads every string again.
                recreate()
            }
        }
        b.rowTimeZone.setOnClickListener {
            // Empty follows the device; the others are the region/city zones the system knows.
            val zones = listOf("") + TimeZone.getAvailableIDs().filter { '/' in it && !it.startsWith("Etc/") }.sorted()
            // Each zone id is paired with its label, so the dialog shows text while the id is
            // stored. "America/Mexico_City" is listed as "America/Mexico City", and "" as the
            // device zone label.
            choose(R.string.settings_time_zone, zones.map { it to zoneLabel(it) }, PlayerPreferences.timeZone(this)) {
                PlayerPreferences.setTimeZone(this, it)
            }
        }
        b.rowHome43.setOnClickListener {
            // toggle flips the stored flag. showPreferences then reads Home43Startup.enabled again
            // to set switchHome43.
            Home43Startup.toggle(this)
            showPreferences()
        }
        // Tools43.settings receives the timer row and its value view and wires them itself. This
        // activity touches neither of them again.
        Tools43.settings(this, b.tools43Timer, b.tools43Value)
        b.rowHiddenCategories.setOnClickListener { chooseHiddenCategories() }
        b.rowParentalControl.setOnClickListener { manageParental() }
        b.rowKidsMode.setOnClickListener { manageKidsMode() }
        b.rowSpeedTest.setOnClickListener { runSpeedTest() }
        b.rowDiagnostics.setOnClickListener { diagnose() }
        // versionName is read from the installed package on every creation, so it always matches
        // the build that is running.
        b.valVersion.text = packageManager.getPackageInfo(packageName, 0).versionName
        b.rowUpdate.setOnClickListener { lifecycleScope.launch { checkForUpdate(this@SettingsActivity) } }
        b.rowLogout.setOnClickListener { LogoutConfirm(this)() }
        // The same subtle focus effect is applied to every listed row and to the back button, so
        // each of them shows when it holds focus.
        listOf(
            b.back, b.rowServices, b.rowRefresh, b.rowClearCache, b.rowPlayerEngine, b.rowAspectRatio,
            b.rowAutoplayNext, b.rowAudioLanguage, b.rowSubtitleLanguage, b.rowLivePreview,
            b.rowInterfaceLanguage, b.rowTimeZone, b.rowHome43, b.rowHiddenCategories,
            b.rowParentalControl, b.rowKidsMode, b.rowSpeedTest, b.rowDiagnostics, b.rowUpdate,
            b.rowLicenses, b.rowHelp, b.rowLogout,
        ).forEach(FocusEffects::applySubtle)

        // The PIN dialog opens only when the extra asks for it and no PIN exists yet. If a PIN is
        // already stored, the screen opens normally and sets no result.
        if (intent.getBooleanExtra(EXTRA_CREATE_FAMILY_PIN, false) && !ParentalControl.hasPin(this)) requestNewPin()
    }

    /** Services, PIN and categories may change on the screens this one opens. */
    override fun onResume() {
        super.onResume()
        // b is unset when onCreate left through its guard, and then nothing is painted.
        if (!::b.isInitialized) return
        // With no active profile the label is empty. The count is the size of every stored
        // profile.
        b.valActiveService.text = ServiceProfiles.active(this)?.displayName.orEmpty()
        b.valServiceCount.text = ServiceProfiles.all(this).size.toString()
        showPreferences()
        updateHiddenCategoriesValue()
        updateParentalValue()
    }

    /** Bytes held by the folders clearDiskCaches empties. */
    internal fun cacheSizeLabel(): CharSequence = Formatter.formatShortFileSize(
        this,
        listOf(cacheDir, CatalogDiskCache.root(this)).sumOf { dir ->
            dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        }
    )

    /**
     * The order of each builder's pairs is the order of the dialog's items. The first value is
     * what is stored; the second is a string resource id.
     */
    private fun engines() = named(
        PlayerEngine.AUTOMATIC to R.string.settings_automatic,
        PlayerEngine.MEDIA3 to R.string.settings_engine_media3,
        PlayerEngine.VLC to R.string.settings_engine_vlc,
    )

    private fun aspects() = named(
        PlayerAspect.FIT to R.string.settings_aspect_fit,
        PlayerAspect.ZOOM to R.string.settings_aspect_zoom,
        PlayerAspect.FILL to R.string.settings_aspect_fill,
    )

    /**
     * "auto", "es" and "en" are the audio values that can be stored. Subtitles use "off" in place
     * of "auto".
     */
    private fun audioLanguages() =
        named("auto" to R.string.settings_automatic, "es" to R.string.welcome_es, "en" to R.string.welcome_en)

    private fun subtitleLanguages() =
        named("off" to R.string.settings_off, "es" to R.string.welcome_es, "en" to R.string.welcome_en)

    private fun interfaceLanguages() = named("es" to R.string.welcome_es, "en" to R.string.welcome_en)

    private fun previews() = named(
        LivePreviewMode.AUTOMATIC to R.string.settings_automatic,
        LivePreviewMode.MANUAL to R.string.settings_preview_manual,
        LivePreviewMode.OFF to R.string.settings_off,
    )

    /**
     * Resource ids are resolved when the list is built, so labels follow the locale that is
     * current at that moment.
     */
    private fun <T> named(vararg options: Pair<T, Int>): List<Pair<T, CharSequence>> =
        options.map { (value, label) -> value to getString(label) }

    /**
     * A stored value that matches no option is shown by its own toString. For example, a stored
     * audio language "fr" is shown as "fr".
     */
    private fun <T> label(options: List<Pair<T, CharSequence>>, value: T): CharSequence =
        options.firstOrNull { it.first == value }?.second ?: value.toString()

    /** A zone id as listed; empty is the device zone, named as Home's clock names it. */
    private fun zoneLabel(id: String): String = if (id.isNotBlank()) id.replace('_', ' ') else getString(
        R.string.time_zone_automatic_value,
        PlayerClock(Locale.getDefault(), "").zoneName(System.currentTimeMillis(), TimeZone.SHORT)
    )

    /** A single-choice list of [options] with [current] checked; a new choice is saved by [set]. */
    private fun <T> choose(title: Int, options: List<Pair<T, CharSequence>>, current: T, set: (T) -> Unit) {
        // indexOfFirst gives -1 when current is not among the options, so no item is checked.
        // Picking the already-checked item only closes the dialog.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(options.map { it.second }.toTypedArray(), options.indexOfFirst { it.first == current }) { dialog, which ->
                dialog.dismiss()
                // set runs only for a new value. showPreferences runs either way, so the row
                // always shows what is in storage.
                if (options[which].first != current) set(options[which].first)
                showPreferences()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Every value is read back from storage, not taken from a dialog. onResume calls this, so
     * changes made on other screens also show here.
     */
    private fun showPreferences() {
        b.valPlayerEngine.text = label(engines(), PlayerPreferences.engine(this))
        b.valAspectRatio.text = label(aspects(), PlayerPreferences.aspect(this))
        val autoplay = PlayerPreferences.autoplayNext(this)
        b.switchAutoplayNext.isChecked = autoplay
        b.valAutoplayNext.setText(if (autoplay) R.string.settings_on else R.string.settings_off)
        b.valAudioLanguage.text = label(audioLanguages(), PlayerPreferences.audioLanguage(this))
        b.valSubtitleLanguage.text = label(subtitleLanguages(), PlayerPreferences.subtitleLanguage(this))
        b.valLivePreview.text = label(previews(), PlayerPreferences.livePreviewMode(this))
        b.valInterfaceLanguage.text = label(interfaceLanguages(), PlayerPreferences.interfaceLanguage(this))
        val zone = PlayerClock.from(this)
        // A blank stored zone shows the device-zone label built with the short zone name. A chosen
        // zone is shown by its long display name rather than by its id.
        b.valTimeZone.text = if (zone.stored.isBlank()) zoneLabel("")
        else zone.zoneName(System.currentTimeMillis(), TimeZone.LONG)
        b.switchHome43.isChecked = Home43Startup.enabled(this)
    }

    internal fun updateHiddenCategoriesValue() {
        // The count covers hidden categories of every kind together.
        b.valHiddenCategories.text = CategoryPrefs.allHidden(this).size.toString()
    }

    /** Lists every hidden category; the checked ones are shown again. */
    private fun chooseHiddenCategories() {
        val hidden = CategoryPrefs.allHidden(this)
        // With nothing hidden, the click opens no dialog.
        if (hidden.isEmpty()) return
        val kinds = mapOf(
            CategoryPrefs.LIVE to R.string.nav_live,
            CategoryPrefs.MOVIE to R.string.rail_movies,
            CategoryPrefs.SERIES to R.string.rail_series,
        )
        // checked starts all false and lines up index by index with hidden. The multi-choice
        // listener flips entries, and the restore button passes only the checked ones to
        // UnhideChosen. A kind missing from kinds gives an empty prefix before " · ".
        val checked = BooleanArray(hidden.size)
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_hidden_categories)
            .setMultiChoiceItems(
                hidden.map { "${kinds[it.kind]?.let(::getString).orEmpty()} · ${it.name}" }.toTypedArray(),
                checked
            ) { _, which, on -> checked[which] = on }
            .setPositiveButton(R.string.settings_restore) { _, _ ->
                UnhideChosen(this, hidden.filterIndexed { index, _ -> checked[index] })()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The switch always mirrors the stored enabled flag. The text shows "no PIN" whenever none is
     * stored, whatever that flag says, and On or Off otherwise.
     */
    internal fun updateParentalValue() {
        val enabled = ParentalControl.isEnabled(this)
        b.switchParentalControl.isChecked = enabled
        b.valParentalControl.setText(
            if (!ParentalControl.hasPin(this)) R.string.settings_pin_none
            else if (enabled) R.string.settings_on else R.string.settings_off
        )
    }

    /** Without a PIN, creates one; with one, its owner may turn the filter, change or reset it. */
    private fun manageParental() {
        // requestNewPin returns Unit, so this line both opens the PIN dialog and ends the method.
        if (!ParentalControl.hasPin(this)) return requestNewPin()
        KidsMode.askPin(this, R.string.settings_parental) {
            // enabled is read inside the askPin callback, when the menu is built rather than when
            // the row was clicked. It picks the toggle's label and is passed to
            // ToggleParentalControl.
            val enabled = ParentalControl.isEnabled(this)
            actions(
                R.string.settings_parental,
                getString(if (enabled) R.string.settings_parental_off else R.string.settings_parental_on) to
                    ToggleParentalControl(this, enabled),
                getString(R.string.settings_pin_change) to RequestNewPin(this),
                getString(R.string.settings_pin_reset) to ResetParentalControl(this),
            )
        }
    }

    /** Kids mode needs the family PIN: the kids profile is set up when missing, then entered. */
    private fun manageKidsMode() {
        if (!ParentalControl.hasPin(this)) return requestNewPin()
        KidsMode.askPin(this, R.string.settings_kids_mode) {
            // Enter first marks the kids profile as set up, then enters it, then restarts. A first
            // entry therefore also sets the profile up.
            val enter = getString(R.string.settings_kids_enter) to {
                KidsMode.setUp(this, true)
                KidsMode.enter(this)
                KidsMode.restart(this)
            }
            // Remove is offered only for a profile that is already set up. It clears that flag and
            // does nothing else.
            if (KidsMode.isSetUp(this)) {
                actions(R.string.settings_kids_mode, enter, getString(R.string.settings_kids_remove) to {
                    KidsMode.setUp(this, false)
                })
            } else {
                actions(R.string.settings_kids_mode, enter)
            }
        }
    }

    /**
     * Labels appear in the order given, and which indexes straight back into items to run the
     * chosen action.
     */
    private fun actions(title: Int, vararg items: Pair<String, () -> Unit>) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Asks for a numeric PIN and saves it as the family PIN, which also turns the filter on. */
    internal fun requestNewPin() {
        val input = EditText(this).apply {
            // The number class with the password variation limits input to digits and masks them
            // as they are typed.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setSingleLine(true)
            hint = getString(R.string.settings_pin_new)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.settings_pin_new)
            .setView(input)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Replacing the click listener keeps the dialog open on an empty PIN.
        dialog.setOnShowListener {
            // getButton returns the button only once the dialog is shown, which is why the
            // listener is replaced inside the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pin = input.text.toString()
                if (pin.isEmpty()) {
                    input.error = getString(R.string.settings_pin_new)
                    return@setOnClickListener
                }
                // The dialog closes only after the PIN is saved, and the parental row is repainted
                // from the stored state.
                ParentalControl.setPin(this, pin)
                dialog.dismiss()
                updateParentalValue()
                // Only a screen opened with the family-PIN extra reports RESULT_OK and closes.
                // Otherwise the user stays on settings.
                if (intent.getBooleanExtra(EXTRA_CREATE_FAMILY_PIN, false)) {
                    setResult(RESULT_OK)
                    finish()
                }
            }
            input.requestFocus()
        }
        TvKeyboard.hook(dialog)
        dialog.show()
        TvKeyboard.hook(dialog)
    }

    /** Runs SpeedTestRunner in its dialog; closing the dialog cancels the test. */
    private fun runSpeedTest() {
        val sheet = DialogSpeedTestBinding.inflate(layoutInflater)
        // A new runner is built for each test, so cancelling one dialog never affects a later
        // test.
        val runner = SpeedTestRunner()
        val dialog = AlertDialog.Builder(this).setView(sheet.root).show()
        sheet.speedStatus.setText(R.string.settings_speed_running)
        sheet.speedCancel.setOnClickListener { dialog.dismiss() }
        val job = lifecycleScope.launch {
            try {
                // runOnUiThread posts each progress percent to the main thread before it touches
                // the progress bar.
                val result = runner.run { percent -> runOnUiThread { sheet.speedProgress.progress = percent } }
                val speed = getString(R.string.settings_speed_mbps, result.downloadMbps)
                sheet.speedStatus.setText(R.string.settings_speed_done)
                sheet.speedResult.text = speed
                sheet.speedLatency.text = getString(R.string.settings_speed_ping, result.pingMs)
                // The quality tier comes from the download speed. For example, 30 Mbps gives UHD,
                // 10 gives HD, and 5 gives SD.
                sheet.speedQuality.setText(
                    if (result.downloadMbps >= 25) R.string.settings_speed_uhd
                    else if (result.downloadMbps >= 8) R.string.settings_speed_hd else R.string.settings_speed_sd
                )
                // The speed is also written to the settings row, so it stays visible after the
                // dialog is closed.
                b.valSpeedTest.text = speed
            } catch (e: IOException) {
                sheet.speedStatus.setText(R.string.settings_speed_failed)
            }
            // Whether the test succeeds or fails, the cancel button becomes a close button; it
            // still just dismisses the dialog.
            sheet.speedCancel.setText(R.string.close)
        }
        // Dismissing stops both the runner and the coroutine, whether the test has finished or
        // not.
        dialog.setOnDismissListener {
            runner.cancel()
            job.cancel()
        }
    }

    /** Resolves the server's host through the system resolver and through secure DNS. */
    private fun diagnose() {
        // A server string with no parsable host opens no dialog at all.
        val host = Uri.parse(Session.server).host ?: return
        lifecycleScope.launch {
            // The lookup runs on the IO dispatcher and returns two address lists, one from the
            // system resolver and one from secure DNS.
            val (system, secure) = withContext(Dispatchers.IO) { DiagnoseLookup(host).lookup() }
            // Either list may be empty; ifEmpty puts "-" in its place in the message.
            AlertDialog.Builder(this@SettingsActivity)
                .setTitle(R.string.settings_diagnostics)
                .setMessage(
                    getString(
                        R.string.settings_diagnostics_result,
                        host,
                        system.joinToString(transform = SystemAddressText).ifEmpty { "-" },
                        secure.joinToString(transform = SecureAddressText).ifEmpty { "-" },
                    )
                )
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /**
     * The extra's key string is shared with the screen that sets it; both must use this same
     * constant.
     */
    companion object {
        /** Set by ProfilePickerActivity when a kids profile needs a family PIN first. */
        const val EXTRA_CREATE_FAMILY_PIN = "createFamilyPin"
    }
}

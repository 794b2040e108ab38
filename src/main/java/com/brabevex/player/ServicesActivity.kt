/*
 * Lists the stored service profiles and lets the user switch, add, edit, test, refresh, update the
 * guide of, or remove one. Every user action goes through authorized, which closes the screen
 * while a kids-mode lock is set and asks for the parental PIN when one exists. The profiles list
 * is shared with the adapter, and render refills it after each change. Adding or editing runs
 * showServiceForm, which checks the login in a coroutine, rejects duplicates, then saves, or first
 * confirms an identity change. Switching, refreshing and removing the active profile all end in
 * openHomeAsRoot, which restarts HomeActivity as the only activity.
 */
package com.brabevex.player

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.brabevex.player.databinding.ActivityServicesBinding
import com.brabevex.player.ui.FocusEffects
import com.brabevex.player.ui.TvKeyboard

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ServicesActivity : LocalizedActivity() {
    private lateinit var binding: ActivityServicesBinding
    private lateinit var adapter: ServiceProfileAdapter
    /**
     * The adapter holds this same list instance, so render changes it in place; assigning a new
     * list here would leave the adapter showing the old one.
     */
    private val profiles = mutableListOf<IptvServiceProfile>()
    /**
     * Set before setActive and cleared only when switching fails; on success the activity
     * finishes, so later taps are ignored until it closes.
     */
    private var switchInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before anything is inflated, so a locked kids profile never sees this screen.
        if (KidsMode.lockedProfile(this).isNotEmpty()) {
            finish()
            return
        }
        binding = ActivityServicesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Returns before the adapter is built, so render never runs against the uninitialized
        // lateinit adapter.
        if (!Session.restore(this)) {
            finish()
            return
        }

        // The active-id lambda is read when the adapter asks for it, so rows reflect the current
        // active profile; both row callbacks are gated by authorized.
        adapter = ServiceProfileAdapter(
            profiles,
            { ServiceProfiles.activeId(this) },
            { profile -> authorized { switchTo(profile) } },
            { profile -> authorized { manage(profile) } }
        )
        binding.services.layoutManager = LinearLayoutManager(this)
        binding.services.adapter = adapter
        binding.back.setOnClickListener { finish() }
        binding.addService.setOnClickListener { authorized { showServiceForm(null) } }
        FocusEffects.applySubtle(binding.back)
        FocusEffects.applySubtle(binding.addService)
        render()
    }

    /**
     * Checks the lock again when the action runs, because it may have been set after onCreate;
     * with a PIN set, the action runs only from the askPin callback.
     */
    private fun authorized(action: () -> Unit) {
        if (KidsMode.lockedProfile(this).isNotEmpty()) {
            finish()
            return
        }
        if (ParentalControl.hasPin(this)) {
            KidsMode.askPin(this, R.string.parental_enter_pin, onValid = action)
        } else {
            action()
        }
    }

    /**
     * Catches a kids-mode lock set while this screen was in the background.
     */
    override fun onResume() {
        super.onResume()
        if (KidsMode.lockedProfile(this).isNotEmpty()) {
            finish()
        }
    }

    private fun render() {
        profiles.clear()
        profiles.addAll(ServiceProfiles.all(this))
        adapter.notifyDataSetChanged()
        // The label is empty when no listed profile has the active id.
        binding.activeService.text = profiles.find { it.id == ServiceProfiles.activeId(this) }?.displayName.orEmpty()
    }

    private fun switchTo(profile: IptvServiceProfile) {
        if (switchInProgress) return
        // Tapping the profile that is already active opens its management menu instead of
        // reconnecting.
        if (profile.id == ServiceProfiles.activeId(this)) {
            manage(profile)
            return
        }
        switchInProgress = true
        Toast.makeText(this, getString(R.string.service_switching, profile.displayName), Toast.LENGTH_SHORT).show()
        // An exception from setActive counts the same as a false result, and both show the
        // connection-failed toast.
        val changed = runCatching { ServiceProfiles.setActive(this, profile.id) }.getOrDefault(false)
        if (!changed) {
            switchInProgress = false
            Toast.makeText(this, R.string.service_connection_failed, Toast.LENGTH_LONG).show()
            return
        }
        openHomeAsRoot()
    }

    private fun manage(profile: IptvServiceProfile) {
        val items = arrayOf<CharSequence>(
            getString(R.string.service_rename),
            getString(R.string.test_connection),
            getString(R.string.service_update_credentials),
            getString(R.string.service_refresh),
            getString(R.string.service_update_guide),
            getString(R.string.service_remove)
        )
        // The indexes in which follow the order of items, so the two must be reordered together.
        AlertDialog.Builder(this)
            .setTitle(profile.displayName)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> rename(profile)
                    1 -> test(profile)
                    2 -> showServiceForm(profile)
                    3 -> refresh(profile)
                    4 -> updateGuide(profile)
                    5 -> remove(profile)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showServiceForm(existing: IptvServiceProfile?) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_service_profile, null)
        val nameSelector = dialogView.findViewById<Spinner>(R.id.serviceNameSelector)
        val username = dialogView.findViewById<EditText>(R.id.serviceUserInput)
        val password = dialogView.findViewById<EditText>(R.id.servicePassInput)
        val status = dialogView.findViewById<TextView>(R.id.serviceFormStatus)
        if (existing != null) {
            // Picks the selector's second entry when the stored name contains "pro" in any case or
            // the type is m327_pro, and the first entry otherwise.
            nameSelector.setSelection(if (existing.displayName.contains("pro", ignoreCase = true) || existing.serviceType == "m327_pro") 1 else 0)
            username.setText(existing.username)
            password.setText(existing.password)
        }
        // The save and test buttons get null listeners here so the default auto-dismiss does not
        // happen; the real listeners are attached in the show listener, and validation can keep
        // the form open.
        val formDialog = AlertDialog.Builder(this)
            .setTitle(if (existing == null) R.string.add_service else R.string.service_update_credentials)
            .setView(dialogView)
            .setPositiveButton(R.string.save, null)
            .setNeutralButton(R.string.test_connection, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        var job: Job? = null
        // Closing the form cancels any login check still running, so its result never reaches a
        // dismissed dialog.
        formDialog.setOnDismissListener { job?.cancel() }
        formDialog.setOnShowListener {
            fun validate(save: Boolean) {
                // With nothing selected the name falls back to "Orbital"; the type comes from the
                // name, so any name containing "Pro" in any case gives m327_pro.
                val displayName = nameSelector.selectedItem?.toString().orEmpty().ifBlank { "Orbital" }
                val profileType = if (displayName.contains("pro", ignoreCase = true)) {
                    "m327_pro"
                } else {
                    "m327"
                }
                val user = username.text.toString().trim()
                val pass = password.text.toString().trim()
                // Input is trimmed first, so fields holding only spaces count as empty.
                if (user.isBlank() || pass.isBlank()) {
                    status.setText(R.string.service_required)
                    return
                }
                status.setText(R.string.service_testing)
                // Both buttons stay disabled while the check runs, so only one job is active at a
                // time; they are enabled again once a result arrives.
                formDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                formDialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = false
                job = lifecycleScope.launch {
                    // Cancellation is rethrown so dismissing the form stops the coroutine; any
                    // other exception is replaced by a default LoginResolution().
                    val resolution = try {
                        ServerConfig.resolveLogin(this@ServicesActivity, user, pass, profileType)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        LoginResolution()
                    }
                    // If the form was closed during the check, the result is dropped.
                    if (!formDialog.isShowing) return@launch
                    val server = resolution.server?.let { ServiceProfiles.normalizeServer(it) }
                    formDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    formDialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = true
                    // With no server, the failure picks the message: rejected credentials, a
                    // blocked notice, or a network failure for anything else. The outcome is also
                    // logged in lowercase.
                    if (server == null) {
                        status.setText(
                            when (resolution.failure) {
                                LoginProbe.REJECTED -> R.string.login_credentials_rejected
                                LoginProbe.BLOCKED -> {
                                    BlockedNotice.message(this@ServicesActivity)
                                }
                                else -> R.string.login_network_failed
                            }
                        )
                        Diag.event("login_result", "result=${resolution.failure.name.lowercase()}")
                        return@launch
                    }
                    if (!save) {
                        status.setText(R.string.service_connection_ok)
                        return@launch
                    }
                    // Another profile is a duplicate when its normalized server matches and its
                    // username matches ignoring case; the profile being edited is excluded by id.
                    // For a new profile existing is null, so every stored profile is compared.
                    val duplicate = ServiceProfiles.all(this@ServicesActivity).any {
                        it.id != existing?.id &&
                            ServiceProfiles.normalizeServer(it.serverUrl) == server &&
                            it.username.equals(user, ignoreCase = true)
                    }
                    if (duplicate) {
                        status.setText(R.string.service_duplicate)
                        return@launch
                    }
                    // Keeps a known stored type, otherwise infers it from the stored name.
                    val nextType = existing?.serviceType
                        ?.takeIf { it == "m327" || it == "m327_pro" }
                        ?: if (existing?.displayName?.contains("pro", ignoreCase = true) == true) {
                            "m327_pro"
                        } else {
                            "m327"
                        }
                    // Only an edit can change identity: a different username (case ignored) or a
                    // different type. Renaming, a new password or a new server alone take the
                    // plain update path, so "Ana" to "ana" is not a change.
                    val identityChanged = existing != null && (
                        !existing.username.equals(user, ignoreCase = true) ||
                            nextType != profileType
                        )
                    if (identityChanged) {
                        // Guards against opening a confirmation dialog on an activity that is
                        // already closing.
                        if (isFinishing || isDestroyed) return@launch
                        // Nothing is saved until the user confirms. afterLogin supplies the id for
                        // the new identity, and the copy keeps the other fields of existing;
                        // replaceIdentity then puts the new profile in place of the old one.
                        AlertDialog.Builder(this@ServicesActivity)
                            .setTitle(R.string.service_identity_change_title)
                            .setMessage(R.string.service_identity_change_confirm)
                            .setPositiveButton(R.string.save) { _, _ ->
                                val profile = RememberedFamily.afterLogin(
                                    this@ServicesActivity,
                                    profileType,
                                    server,
                                    user,
                                    ServiceProfiles.all(this@ServicesActivity)
                                ).let { profileId ->
                                    existing!!.copy(
                                        id = profileId,
                                        displayName = displayName,
                                        serverUrl = server,
                                        username = user,
                                        password = pass,
                                        serviceType = profileType
                                    )
                                }
                                ServiceProfiles.replaceIdentity(this@ServicesActivity, existing!!, profile)
                                formDialog.dismiss()
                                Toast.makeText(this@ServicesActivity, R.string.service_saved, Toast.LENGTH_SHORT).show()
                                render()
                            }
                            .setNegativeButton(R.string.cancel, null)
                            .show()
                        return@launch
                    }
                    // add returns null when it refuses the profile, and that is reported as a
                    // duplicate; update always returns the edited copy.
                    val saved = if (existing == null) {
                        ServiceProfiles.add(this@ServicesActivity, displayName, server, user, pass, profileType)
                    } else {
                        val updated = existing.copy(
                            displayName = displayName,
                            serverUrl = server,
                            username = user,
                            password = pass,
                            serviceType = profileType
                        )
                        ServiceProfiles.update(this@ServicesActivity, updated)
                        updated
                    }
                    if (saved == null) {
                        status.setText(R.string.service_duplicate)
                        return@launch
                    }
                    formDialog.dismiss()
                    Toast.makeText(this@ServicesActivity, R.string.service_saved, Toast.LENGTH_SHORT).show()
                    // A new profile is made active at once through switchTo; for an edit of the
                    // active profile, setActive is called again so the changed credentials go
                    // through it.
                    if (existing == null) {
                        switchTo(saved)
                    } else {
                        if (saved.id == ServiceProfiles.activeId(this@ServicesActivity)) {
                            ServiceProfiles.setActive(this@ServicesActivity, saved.id)
                        }
                        render()
                    }
                }
            }
            // Buttons are looked up in the show listener because AlertDialog creates them only
            // when the dialog is shown. The test button passes false, and only save stores the
            // profile.
            formDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { validate(false) }
            formDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { validate(true) }
        }
        TvKeyboard.hook(formDialog)
        formDialog.show()
    }

    private fun rename(profile: IptvServiceProfile) {
        val input = EditText(this).apply {
            setText(profile.displayName)
            selectAll()
        }
        val renameDialog = AlertDialog.Builder(this)
            .setTitle(R.string.service_rename)
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = input.text.toString().trim().ifBlank { profile.displayName }
                ServiceProfiles.update(this, profile.copy(displayName = name))
                // Session.restore is rerun only when the renamed profile is the current session's
                // profile.
                if (profile.id == Session.profileId) Session.restore(this)
                render()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
        TvKeyboard.hook(renameDialog)
    }

    /**
     * The probe runs in lifecycleScope, so it is cancelled if this activity is destroyed.
     */
    private fun test(profile: IptvServiceProfile) {
        Toast.makeText(this, R.string.service_testing, Toast.LENGTH_SHORT).show()
        lifecycleScope.launch { testProfile(profile, this@ServicesActivity) }
    }

    /**
     * Makes the profile active and clears its memory and disk home caches before restarting home,
     * so home loads fresh data for it.
     */
    private fun refresh(profile: IptvServiceProfile) {
        ServiceProfiles.setActive(this, profile.id)
        HomeMemoryCache.clear()
        HomeDiskCache.clear(this, profile.id)
        openHomeAsRoot()
    }

    private fun updateGuide(profile: IptvServiceProfile) {
        Toast.makeText(this, R.string.service_guide_updating, Toast.LENGTH_SHORT).show()
        lifecycleScope.launch { runGuideUpdate(profile, this@ServicesActivity) }
    }

    private fun remove(profile: IptvServiceProfile) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.service_remove_confirm, profile.displayName))
            .setPositiveButton(R.string.remove) { _, _ ->
                val wasActive = profile.id == ServiceProfiles.activeId(this)
                // remove returns the profile active afterwards; null means no profile remains, so
                // login starts in a cleared task.
                val nextActive = ServiceProfiles.remove(this, profile.id)
                if (nextActive == null) {
                    startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                } else if (wasActive) {
                    openHomeAsRoot()
                } else {
                    render()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun openHomeAsRoot() {
        // accountChanged is called before HomeActivity starts; NEW_TASK with CLEAR_TASK drops this
        // screen from the back stack, so Back cannot return to it.
        ProfilePickerActivity.accountChanged()
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}

/**
 * Probes the panel with the profile's own credentials and shows the outcome as the service form
 * does: connected, rejected credentials, a blocked panel or a failed connection.
 */
private suspend fun testProfile(profile: IptvServiceProfile, activity: ServicesActivity) {
    val probe = withContext(Dispatchers.IO) { XtreamApi.probeLogin(profile.serverUrl, profile.username, profile.password) }
    val message = when (probe) {
        LoginProbe.ACCEPTED -> R.string.service_connection_ok
        LoginProbe.REJECTED -> R.string.login_credentials_rejected
        LoginProbe.BLOCKED -> BlockedNotice.message(activity)
        LoginProbe.UNREACHABLE -> R.string.service_connection_failed
    }
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
}

/**
 * Reads the profile's live channels from its panel and fetches each one's guide through
 * EpgRepository with the profile's own credentials, then reports whether any listings came back.
 */
private suspend fun runGuideUpdate(profile: IptvServiceProfile, activity: ServicesActivity) {
    val credentials = ServiceCredentials(profile.id, profile.serverUrl, profile.username, profile.password)
    val channels = XtreamApi.channels(credentials.server, credentials.user, credentials.pass)
    val guided = channels.count { EpgRepository.currentNext(it.id, credentials).first != null }
    Toast.makeText(activity, if (guided > 0) R.string.service_guide_updated else R.string.epg_unavailable, Toast.LENGTH_LONG).show()
}

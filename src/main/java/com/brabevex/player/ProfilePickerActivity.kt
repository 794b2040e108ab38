/*
 * Shows the family profiles as focusable cards, lets the user pick one, and in edit mode adds,
 * renames, re-avatars or deletes profiles through a dialog. onCreate restores the session and
 * wires back handling, the language toggles and the two header buttons. onResume and every state
 * change call render, which rebuilds all cards from FamilyProfiles. Every change goes through
 * authorize, which drops the action while a kids profile is locked and asks for the family PIN
 * when one exists. Picking a profile sets the companion flag, so needed returns false for the rest
 * of the process.
 */
package com.brabevex.player

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.brabevex.player.databinding.ActivityProfilePickerBinding
import com.brabevex.player.databinding.DialogAvatarBinding
import com.brabevex.player.ui.FocusEffects
import com.brabevex.player.ui.TvKeyboard

/**
 * Full-screen profile picker, shown as a welcome screen or when switching
 * profiles; also lets profiles be added, edited and deleted.
 */
class ProfilePickerActivity : LocalizedActivity() {

    private lateinit var binding: ActivityProfilePickerBinding
    /**
     * True while tapping a card opens the editor instead of selecting the profile; render forces
     * it back to false whenever a profile is locked.
     */
    private var editing = false

    /**
     * Receives the result of the settings screen opened to create a family PIN. The editor for a
     * new kids profile opens only if that screen returns OK, nothing is locked and a PIN now
     * exists. It goes through authorize, so the new PIN is asked for at once.
     */
    private val pinSetup = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && !locked && ParentalControl.hasPin(this)) authorize { editLook(null, true) }
    }

    /**
     * Recomputed on every read from KidsMode, so a lock set or cleared on another screen is seen
     * on the next check.
     */
    private val locked get() = KidsMode.lockedProfile(this).isNotEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session the activity finishes before inflating, so binding stays
        // uninitialized; the isInitialized check in onResume exists for this case.
        if (!Session.restore(this)) return finish()
        binding = ActivityProfilePickerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first leaves edit mode. Otherwise a switch launch only closes this screen,
                // while a welcome launch calls finishAffinity, which finishes this activity and
                // all below it in the task.
                if (editing) {
                    editing = false
                    render()
                } else if (intent.getBooleanExtra(EXTRA_SWITCH, false)) {
                    finish()
                } else {
                    finishAffinity()
                }
            }
        })
        val current = PlayerPreferences.interfaceLanguage(this)
        // Marks the current language's entry as selected, accent-coloured and with the checked
        // label. Tapping the other language saves it and recreates the activity so every string
        // reloads; tapping the current one does nothing.
        fun language(view: TextView, code: String, labelRes: Int) {
            view.text = if (current == code) getString(R.string.welcome_checked, getString(labelRes))
                        else getString(labelRes)
            view.isSelected = current == code
            view.setTextColor(ContextCompat.getColor(
                this, if (current == code) R.color.accent_purple_light else R.color.text_primary
            ))
            view.setOnClickListener {
                if (code != current) {
                    PlayerPreferences.setInterfaceLanguage(this, code)
                    recreate()
                }
            }
        }
        language(binding.welcomeSpanish, "es", R.string.welcome_es)
        language(binding.welcomeEnglish, "en", R.string.welcome_en)
        FocusEffects.applySubtle(binding.btnEditProfiles)
        FocusEffects.applySubtle(binding.btnAccounts)
        binding.btnAccounts.setOnClickListener {
            // Ignored while locked, even though render also hides the button then.
            if (!locked) startActivity(Intent(this, ServicesActivity::class.java))
        }

        // Entering edit mode is refused while locked, but leaving it is always allowed.
        binding.btnEditProfiles.setOnClickListener {
            if (editing) {
                editing = false
                render()
            } else if (!locked) {
                editing = true
                render()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (::binding.isInitialized) render()
    }

    /**
     * Runs the action at once when no PIN is set and only after a correct PIN otherwise; while
     * locked the action is dropped.
     */
    private fun authorize(action: () -> Unit) {
        if (locked) return
        if (ParentalControl.hasPin(this)) KidsMode.askPin(this, R.string.parental_enter_pin) { action() }
        else action()
    }

    /**
     * Clears and rebuilds every card, so repeated calls never duplicate them. preferred is the id
     * to focus, such as a just-saved profile; when null the active profile takes focus.
     */
    private fun render(preferred: String? = null) {
        binding.profiles.removeAllViews()
        // One snapshot, so a single render never mixes lock states.
        val locked = locked
        if (locked) editing = false
        val profiles = FamilyProfiles.list(this)
        val active = FamilyProfiles.active(this)
        // Welcome mode means not editing and not launched with EXTRA_SWITCH; only then are the
        // language toggles shown and the active profile labelled as the default.
        val welcome = !editing && !intent.getBooleanExtra(EXTRA_SWITCH, false)
        binding.welcomeLanguages.isVisible = welcome
        binding.pickTitle.setText(if (editing) R.string.profile_edit_title
                                  else if (welcome) R.string.welcome_title else R.string.kids_pick_title)
        // In unlocked welcome mode the hint switches to the full message at four profiles.
        // Otherwise it shows the active service account's name, empty when there is none, and the
        // profile count.
        binding.pickHint.text = if (welcome && !locked) getString(
            if (profiles.size < 4) R.string.welcome_choose else R.string.welcome_full
        ) else getString(
            R.string.family_hint, ServiceProfiles.active(this)?.displayName.orEmpty(), profiles.size
        )
        binding.btnEditProfiles.isVisible = !locked
        binding.btnAccounts.isVisible = !locked
        binding.btnEditProfiles.setText(if (editing) R.string.profile_edit_done else R.string.profile_edit)
        for (profile in profiles) {
            val label = if (profile.kids) R.string.kids_profile_name
                        else if (welcome && profile.id == active.id) R.string.welcome_default
                        else R.string.family_person
            val focused = card(profile.name, getString(label), profile.avatar, profile.kids) {
                // Reads the lock again at click time, because the lock may have changed after the
                // card was built.
                if (editing && !this.locked) editLook(profile, profile.kids) else select(profile)
            }
            // If preferred matches no listed profile, no card asks for focus.
            if (profile.id == (preferred ?: active.id)) focused.requestFocus()
        }
        // The add card appears only when unlocked and below four profiles, the same limit the hint
        // uses.
        if (!locked && profiles.size < 4) card(
            getString(R.string.profile_add), getString(R.string.family_no_login), null, false
        ) {
            // Once any kids profile exists, the type choice is skipped and only an adult profile
            // can be added here.
            if (profiles.any { it.kids }) {
                editLook(null, false)
                return@card
            }
            AlertDialog.Builder(this)
                .setTitle(R.string.profile_add)
                .setItems(arrayOf(getString(R.string.family_person), getString(R.string.kids_profile_name))) { _, which ->
                    if (which == 1 && !ParentalControl.hasPin(this)) {
                        // A kids profile needs a family PIN first.
                        pinSetup.launch(
                            Intent(this, SettingsActivity::class.java)
                                .putExtra("createFamilyPin", true)
                        )
                        return@setItems
                    }
                    // Item 0 is an adult profile and item 1 a kids profile; the lock is checked
                    // again because the list dialog may stay open while state changes.
                    if (!this.locked) editLook(null, which == 1)
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * On a successful FamilyProfiles.select it marks the choice for this process and hands off to
     * KidsMode.restart; on failure it only shows the error dialog.
     */
    private fun select(member: FamilyMember) {
        val enter: () -> Unit = {
            if (FamilyProfiles.select(this, member.id)) {
                markChosen()
                KidsMode.restart(this)
            } else {
                failure()
            }
        }
        // While locked, leaving the locked kids profile asks for the PIN.
        if (locked && (!member.kids || Session.profileId != KidsMode.lockedProfile(this))) {
            KidsMode.askPin(this, R.string.kids_exit, KidsMode.lockedProfile(this), enter)
        } else {
            enter()
        }
    }

    /**
     * Inflates one card into binding.profiles and returns it so render can focus it. A null avatar
     * marks the add card: the image is hidden and "+" is shown. An index outside AVATARS, or one
     * whose image is 0, falls back to the kids or person icon.
     */
    private fun card(name: String, subtitle: String, avatar: Int?, kids: Boolean, open: () -> Unit): View {
        val card = layoutInflater.inflate(R.layout.item_profile_pick, binding.profiles, false)
        val image = card.findViewById<ImageView>(R.id.profileLogo)
        if (avatar == null) {
            image.isVisible = false
            card.findViewById<TextView>(R.id.profileAvatar).apply {
                isVisible = true
                text = "+"
            }
        } else {
            val item = ProfileLook.AVATARS.getOrNull(avatar)
            if (item != null && item.image != 0) image.setImageDrawable(ProfileLook.imageDrawable(this, item.image, 192))
            else image.setImageResource(if (kids) R.drawable.ic_kids else R.drawable.ic_person)
        }
        card.findViewById<TextView>(R.id.profileName).text = name
        card.findViewById<TextView>(R.id.profileUser).text = subtitle
        card.contentDescription = "$name, $subtitle"
        card.setOnClickListener { open() }
        FocusEffects.apply(card)
        binding.profiles.addView(card)
        return card
    }

    private fun failure() {
        AlertDialog.Builder(this)
            .setMessage(R.string.family_failed)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Opens the editor to create (existing null) or edit a profile. For new profiles, kids picks
     * the default avatar, 1 for kids and 0 otherwise, and the default name. A stored avatar is
     * kept only if it is a valid AVATARS index; otherwise the picker starts at that default.
     */
    private fun editLook(existing: FamilyMember?, kids: Boolean) {
        val dialog = Dialog(this, R.style.Theme_M327_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val sheet = DialogAvatarBinding.inflate(layoutInflater)
        dialog.setContentView(sheet.root)
        sheet.editorTitle.setText(if (existing == null) R.string.profile_add else R.string.profile_edit_title)
        val current = existing?.avatar?.takeIf { it in ProfileLook.AVATARS.indices }
        val picker = AvatarPicker(sheet, current, current ?: if (kids) 1 else 0)
        sheet.profileName.setText(existing?.name ?: if (kids) getString(R.string.kids_profile_name) else "")
        // Names longer than 14 characters are cut by the input filter.
        sheet.profileName.filters = arrayOf(InputFilter.LengthFilter(ProfileLook.MAX_NAME))

        sheet.cancel.setOnClickListener { dialog.dismiss() }
        // The last adult profile can't be deleted.
        if (existing != null && (existing.kids || FamilyProfiles.list(this).count {
                !it.kids
            } > 1)) {
            // Delete is offered for every kids profile, but for an adult only when at least one
            // other adult remains.
            sheet.deleteProfile.isVisible = true
            sheet.deleteProfile.setOnClickListener {
                dialog.dismiss()
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.family_confirm, existing.name))
                    .setMessage(R.string.family_confirm_help)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.family_delete) { _, _ ->
                        authorize {
                            // Read before deleting, since the active profile may resolve
                            // differently afterwards. Deleting the active profile restarts through
                            // KidsMode; any other deletion leaves edit mode and redraws.
                            val wasActive = FamilyProfiles.active(this).id == existing.id
                            if (!FamilyProfiles.delete(this, existing.id)) {
                                failure()
                            } else if (wasActive) {
                                KidsMode.restart(this)
                            } else {
                                editing = false
                                render()
                            }
                        }
                    }
                    .show()
            }
        }

        dialog.show()
        TvKeyboard.hook(dialog)
        sheet.save.setOnClickListener {
            val name = sheet.profileName.text.toString().trim()
            // The name is trimmed first, so a name of only spaces is rejected, the error shown and
            // the dialog left open.
            if (name.isEmpty()) {
                sheet.profileName.error = getString(R.string.av_name)
                sheet.profileName.requestFocus()
                return@setOnClickListener
            }
            // A kids profile can only be saved once a family PIN exists.
            if (locked || (kids && !ParentalControl.hasPin(this))) {
                // The lock and PIN are checked again at save time, since they may have changed
                // while the dialog was open. In that case the dialog closes with the failure
                // message and nothing is saved.
                dialog.dismiss()
                failure()
                return@setOnClickListener
            }
            authorize {
                // Holds the id of the created or edited profile, or null on failure. edit returns
                // only a Boolean, so the existing id is kept only when it succeeds; render then
                // focuses that card.
                val saved = if (existing == null) {
                    FamilyProfiles.create(this, name, picker.selected, kids)?.id
                } else {
                    existing.id.takeIf { FamilyProfiles.edit(this, existing.id, name, picker.selected) }
                }
                dialog.dismiss()
                if (saved == null) failure() else render(saved)
            }
        }

        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Each dimension is capped to the screen: if av_width exceeds the screen width, the screen
        // width is used.
        val metrics = resources.displayMetrics
        dialog.window?.setLayout(
            minOf(metrics.widthPixels, resources.getDimensionPixelSize(R.dimen.av_width)),
            minOf(metrics.heightPixels, resources.getDimensionPixelSize(R.dimen.av_height))
        )
    }

    companion object {
        const val EXTRA_SWITCH = "switchProfile"

        // Set once a profile has been chosen in this process; cleared when the account changes.
        @Volatile private var chosenThisRun = false
        /**
         * True only when the session has a profile id and no profile has been picked yet in this
         * process.
         */
        fun needed(context: Context): Boolean = !chosenThisRun && Session.profileId.isNotEmpty()
        fun markChosen() { chosenThisRun = true }
        /**
         * Resets the flag so the next needed check asks for a profile again.
         */
        fun accountChanged() { chosenThisRun = false }
    }
}

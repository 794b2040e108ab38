/*
 * Keeps Kids mode state in private preferences: an active-lock entry holding the locked profile
 * id, and an older string set of profiles marked as set up. Setup, entry and the Kids check use
 * the Kids family member found through FamilyProfiles. Exiting needs a PIN: askPin shows a dialog,
 * withVerifiedPin checks the PIN and marks this thread with the context and profile while the
 * callback runs, and exit only releases the lock inside that window. A verified PIN outside Kids
 * mode also stores a two-minute management grant per context.
 */
package com.brabevex.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.InputType
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brabevex.player.ui.TvKeyboard
import java.text.Normalizer
import java.util.HashSet
import java.util.Locale
import java.util.WeakHashMap

object KidsMode {

    private const val PREFS = "m327_kids"
    /**
     * Holds the profile id whose Kids lock is on; a missing or empty value means Kids mode is off.
     */
    private const val ACTIVE = "active_profile"
    private const val SETUP = "setup_profiles"

    /**
     * Uses the application context, so every caller reads the same store whichever Activity or
     * Service it passes.
     */
    private fun prefs(ctx: Context) =
            ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Whether the service was recorded in the older setup list. */
    internal fun legacySetup(ctx: Context, service: String): Boolean =
            prefs(ctx).getStringSet(SETUP, emptySet()).orEmpty().contains(service)

    /** Whether the profile has a Kids family member. */
    fun isSetUp(ctx: Context, profileId: String = Session.profileId): Boolean =
            FamilyProfiles.members(ctx, profileId).any { it.kids }

    fun anySetUp(ctx: Context): Boolean =
            prefs(ctx).getStringSet(SETUP, emptySet())?.isNotEmpty() == true ||
                    (Session.profileId.isNotEmpty() && isSetUp(ctx))

    /** Adds or removes the service in the older setup list. */
    internal fun markSetup(ctx: Context, service: String, on: Boolean) {
        // Copies into a new set because Android does not allow changes to the set that
        // getStringSet returns, and storing a fresh instance makes sure the edit is written.
        val set = HashSet(prefs(ctx).getStringSet(SETUP, emptySet()).orEmpty())
        if (on) set.add(service) else set.remove(service)
        prefs(ctx).edit().putStringSet(SETUP, set).apply()
    }

    /** Creates or deletes the Kids family member of the selected, unlocked profile. */
    fun setUp(ctx: Context, on: Boolean, profileId: String = Session.profileId) {
        // Acts only on the session's own profile while no Kids lock is set, so it cannot change
        // family members from inside Kids mode.
        val ownerSelected = Session.profileId == profileId
        val isSelected = ownerSelected && lockedProfile(ctx).isEmpty()
        if (!isSelected) return
        // Creates only when no Kids member exists and deletes only when one does; the other cases
        // do nothing, so repeated calls are harmless.
        val existing = FamilyProfiles.list(ctx).firstOrNull { it.kids }
        when {
            on && existing == null -> {
                FamilyProfiles.create(
                    ctx,
                    ctx.getString(R.string.kids_profile_name),
                    -1,
                    true
                )
            }
            !on && existing != null -> FamilyProfiles.delete(ctx, existing.id)
        }
    }

    /** The profile whose Kids mode is currently active, or "". */
    fun lockedProfile(ctx: Context): String = prefs(ctx).getString(ACTIVE, "").orEmpty()

    fun isActive(ctx: Context): Boolean = lockedProfile(ctx).isNotEmpty()

    internal fun lock(ctx: Context, service: String) {
        prefs(ctx).edit().putString(ACTIVE, service).apply()
    }

    internal fun releaseLock(ctx: Context) {
        prefs(ctx).edit().remove(ACTIVE).apply()
    }

    /** Switches to the Kids family member of the selected profile. */
    fun enter(ctx: Context, profileId: String = Session.profileId) {
        // Does nothing unless the profile is selected and has a Kids member; it does not write the
        // lock.
        if (Session.profileId != profileId) return
        FamilyProfiles.list(ctx).firstOrNull { it.kids }?.let {
            FamilyProfiles.select(ctx, it.id)
        }
    }

    /** Ends the Kids session, only from inside a verified PIN callback for the locked profile. */
    fun exit(ctx: Context) {
        val locked = lockedProfile(ctx)
        // Passes only when called synchronously inside withVerifiedPin for the locked profile id
        // on the same context and thread.
        if (!exitAuthorized(ctx, locked)) return
        releaseLock(ctx)
        // Notifies after the removal; apply() updates the in-memory preferences at once, so
        // readers already see the unlocked state.
        ProfileDataScope.changed()
    }

    fun storedId(profileId: String): String = pid(profileId)

    /** Whether a name looks like children's content; adult names never match. */
    fun isKidsName(name: String): Boolean {
        if (ParentalControl.isAdultName(name)) return false
        // Padding with spaces lets entries with a trailing space match at the end of a name:
        // "Niño" folds to " nino ", which contains "nino ", while "kidnap" does not contain "kid
        // ".
        val folded = " " + fold(name) + " "
        return KIDS_WORDS.any { folded.contains(it) }
    }

    /**
     * Lowercases, splits accented letters and drops the combining marks, then turns each run of
     * anything but a-z, digits and '+' into one space.
     */
    private fun fold(text: String): String =
            Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
                    .replace(Regex("\\p{Mn}+"), "")
                    .replace(Regex("[^a-z0-9+]+"), " ")

    /** Rebuild Home without leaving navigation state behind. */
    fun restart(activity: Activity) {
        ProfilePickerActivity.markChosen()
        activity.startActivity(
            Intent(activity, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        activity.finish()
    }

    /** Adapts the top bar for the current mode; in Kids mode logout becomes the PIN-protected exit. */
    fun decorateTopBar(activity: Activity) {
        // Refresh and profile are hidden in both modes.
        activity.findViewById<android.view.View?>(R.id.navRefresh)?.visibility =
            android.view.View.GONE
        activity.findViewById<android.view.View?>(R.id.navProfile)?.visibility =
                android.view.View.GONE

        // Outside Kids mode both logout controls are hidden and nothing else changes.
        if (!isActive(activity)) {
            activity.findViewById<android.view.View?>(R.id.navLogout)?.visibility = android.view.View.GONE
            activity.findViewById<android.view.View?>(R.id.btnLogout)?.visibility = android.view.View.GONE
            return
        }

        activity.findViewById<android.view.View?>(R.id.navSettings)?.visibility =
                android.view.View.GONE
        activity.findViewById<android.view.View?>(R.id.navProfile)?.visibility =
                android.view.View.GONE

        // Uses the navigation logout if the layout has one, otherwise the logout button, and turns
        // it into the locked exit.
        val exit = activity.findViewById<android.view.View?>(R.id.navLogout)
                ?: activity.findViewById<android.view.View>(R.id.btnLogout)
        (exit as? android.widget.ImageView)?.setImageResource(R.drawable.ic_lock)
        exit.contentDescription = activity.getString(R.string.kids_exit)
        exit.setOnClickListener { askExit(activity) }

        // Replace the screen subtitle without relying on one package-specific view ID.
        val original = activity.getString(R.string.brand_tagline)
        val root = activity.window.decorView
        // If no view shows the tagline text exactly, the subtitle stays as it is.
        findText(root, original)?.setText(R.string.kids_badge)
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given text.
     */
    private fun findText(view: android.view.View, text: String): TextView? {
        if (view is TextView && view.text?.toString() == text) return view
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) {
                val found = findText(view.getChildAt(i), text)
                if (found != null) return found
            }
        }
        return null
    }

    fun askExit(activity: Activity) {
        // Outside Kids mode this asks for the selected profile's PIN; the exit inside the callback
        // then takes effect only if that id matches the stored lock.
        val profile = lockedProfile(activity).ifEmpty { pid() }
        askPin(activity, R.string.kids_exit, profile) {
            exit(activity)
            // Home is rebuilt after every accepted PIN, whether or not the lock was released.
            restart(activity)
        }
    }

    /**
     * Pairs the profile data scope captured at verification with a System.nanoTime deadline.
     */
    private data class Grant(val ticket: ProfileDataScope.Ticket, val until: Long)

    /**
     * Thread-local, so only code running synchronously inside run on the same thread sees the
     * mark.
     */
    private val pinCallback = ThreadLocal<Pair<Context, String>>()
    /**
     * Weak keys keep a finished Activity from being held by its grant; access is synchronized
     * because WeakHashMap is not thread-safe.
     */
    private val grants = WeakHashMap<Context, Grant>()

    /**
     * Verifies the PIN and runs [run] while the exit callback is marked for this context.
     * Outside Kids mode a verified PIN of the selected profile also grants management for two minutes.
     */
    internal fun withVerifiedPin(
        ctx: Context,
        pin: String,
        service: String,
        run: () -> Unit
    ): Boolean {
        if (!ParentalControl.verify(ctx, pin, service)) return false
        /**
         * A grant is stored only for the session's own profile while no Kids lock is active;
         * 120_000_000_000 ns is two minutes on the monotonic clock.
         */
        if (service == Session.profileId && !isActive(ctx)) {
            val grant = Grant(
                ProfileDataScope.capture(ctx),
                System.nanoTime() + 120_000_000_000L
            )
            synchronized(grants) { grants[ctx] = grant }
        }
        pinCallback.set(ctx to service)
        try {
            run()
        } finally {
            // Cleared in finally, so the mark never outlives the callback, even when run throws.
            pinCallback.remove()
        }
        return true
    }

    internal fun forgetManagement(ctx: Context) {
        synchronized(grants) { grants.remove(ctx) }
    }

    /** Whether an unexpired grant for the same profile data scope exists in this context. */
    internal fun managementAuthorized(ctx: Context): Boolean {
        val grant = synchronized(grants) { grants[ctx] } ?: return false
        // Valid only before the deadline and while the scope captured now equals the one stored,
        // so a scope change ends the grant early.
        return grant.until >= System.nanoTime() &&
            grant.ticket == ProfileDataScope.capture(ctx)
    }

    internal fun exitAuthorized(ctx: Context, service: String): Boolean {
        val callback = pinCallback.get()
        // Compares the context by identity, so another Context instance never passes.
        return callback != null && callback.first === ctx && callback.second == service
    }

    /** Asks for the PIN of [profileId] and runs [onValid] once it verifies. */
    fun askPin(
        activity: Activity,
        titleRes: Int,
        profileId: String = Session.profileId,
        onValid: () -> Unit
    ) {
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setSingleLine(true)
            hint = activity.getString(R.string.parental_enter_pin)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(titleRes)
            .setView(input)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // The handler is set on show because the dialog buttons exist only after that; replacing
        // the click listener keeps the dialog open after a wrong PIN.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Dismisses and runs onValid inside the verified callback, so onValid can call
                // exit.
                val accepted = withVerifiedPin(activity, input.text.toString(), profileId) {
                    dialog.dismiss()
                    onValid()
                }
                if (!accepted) {
                    input.error = ParentalControl.wrongPinMessage(activity)
                }
            }
            input.requestFocus()
        }
        TvKeyboard.hook(dialog)
        dialog.show()
        TvKeyboard.hook(dialog)
    }

    /** Kids settings are keyed by the profile id as it is. */
    private fun pid(profileId: String = Session.profileId): String = profileId

    /**
     * Stored already folded, lowercase and without accents; entries ending in a space must end a
     * word in the folded name.
     */
    private val KIDS_WORDS = listOf(
        "kids", "kid ", "infantil", "ninos", "nino ", "ninas", "caricatura", "cartoon",
        "dibujos", "animacion", "animation", "animadas", "animados", "dreamworks",
        "pixar", "princess", "princesa", "familia", "family", "familiar", "junior",
        "nick jr", "nickelodeon", "baby", "bebe", "toons"
    )
}

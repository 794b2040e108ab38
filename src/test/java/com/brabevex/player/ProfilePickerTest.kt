/*
 * Opens the app as it starts after login, with a signed-in account but no family profile chosen,
 * and drives the profile picker. One test switches the welcome language and picks a profile to
 * reach Home. The other adds, edits and deletes profiles through the editor dialog, with the
 * family PIN entered wherever it is asked. Dialogs are found as the latest one shown, and the main
 * looper is idled around each click so each dialog's result has run before the next step.
 */
package com.brabevex.player

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 3: the family profiles screen as the app opens it after the login. */
@RunWith(RobolectricTestRunner::class)
class ProfilePickerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signedInWithNoProfileChosen() {
        assertTrue(Session.save(app, "demo", "demo2024", "http://tv.streamhost.example"))
        // Deactivating the session and resetting the picker's account state is what makes
        // AppHost.start land on the picker.
        Session.deactivate()
        ProfilePickerActivity.accountChanged()
    }

    @Test
    fun welcomeScreenSwitchesTheLanguageAndTheChosenProfileOpensHome() {
        val picker = AppHost.start()
        assertEquals(ProfilePickerActivity::class.java, picker.javaClass)
        assertEquals("Who is watching?", picker.text(R.id.pickTitle))
        // Changing the language recreates the screen, so the Spanish texts are read from the
        // activity returned by settle.
        picker.findViewById<View>(R.id.welcomeSpanish).performClick()
        val spanish = AppHost.settle()
        assertEquals("¿Quién está viendo?", spanish.text(R.id.pickTitle))
        assertEquals("✓ Español", spanish.text(R.id.welcomeSpanish))

        spanish.card("Novera").performClick()
        assertEquals(HomeActivity::class.java, AppHost.settle().javaClass)
        // Once a profile is chosen, the picker is no longer needed at start.
        assertFalse(ProfilePickerActivity.needed(app))
    }

    @Test
    fun profilesAreAddedEditedAndDeletedBehindTheFamilyPin() {
        var picker = AppHost.start()
        picker.findViewById<View>(R.id.btnEditProfiles).performClick()
        picker.card(picker.getString(R.string.profile_add)).performClick()
        // Entry 0 of the type list opens the editor straight away, with no PIN.
        pick(0)
        editor().findViewById<EditText>(R.id.profileName).setText("Abuela")
        editor().findViewById<View>(R.id.save).performClick()

        // A kids profile needs the family PIN: Settings creates it and hands back to the picker.
        picker.card(picker.getString(R.string.profile_add)).performClick()
        pick(1)
        // Entry 1 asks for a kids profile. With no family PIN yet, Settings opens to create one.
        assertEquals(SettingsActivity::class.java, AppHost.settle().javaClass)
        // The first entry creates the PIN in Settings. The second unlocks the editor back on the
        // picker, and the third confirms the save.
        pin("1234")
        picker = AppHost.settle()
        assertEquals(ProfilePickerActivity::class.java, picker.javaClass)
        pin("1234")
        editor().findViewById<View>(R.id.save).performClick()
        pin("1234")
        assertEquals("Kids", FamilyProfiles.list(app).single { it.kids }.name)

        // Name (14 characters at most) and avatar: live tab, third category, its second face.
        picker.card("Novera").performClick()
        val sheet = editor()
        // The 18-character name is cut to its first 14 characters on save, giving "Papá
        // Superestr".
        sheet.findViewById<EditText>(R.id.profileName).setText("Papá Superestrella")
        sheet.findViewById<View>(R.id.live).performClick()
        val categories = sheet.findViewById<ViewGroup>(R.id.categories)
        assertEquals(6, categories.childCount)
        categories.getChildAt(2).performClick()
        val face = (sheet.findViewById<ViewGroup>(R.id.grid).getChildAt(0) as ViewGroup).getChildAt(1)
        face.performClick()
        assertEquals("✓ selected", sheet.text(R.id.caption))
        sheet.findViewById<View>(R.id.save).performClick()
        pin("1234")
        val edited = FamilyProfiles.list(app).first()
        assertEquals("Papá Superestr" to 57, edited.name to edited.avatar)

        picker.card("Abuela").performClick()
        editor().findViewById<View>(R.id.deleteProfile).performClick()
        // Deleting asks for confirmation first and then for the PIN.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        pin("1234")
        assertEquals(listOf("Papá Superestr", "Kids"), FamilyProfiles.list(app).map { it.name })

        // The last adult has no delete.
        picker.findViewById<View>(R.id.btnEditProfiles).performClick()
        picker.card("Papá Superestr").performClick()
        // With one adult left, the delete button is not shown.
        assertFalse(editor().findViewById<View>(R.id.deleteProfile).isShown)
        editor().findViewById<View>(R.id.cancel).performClick()

        picker.findViewById<View>(R.id.btnAccounts).performClick()
        assertEquals(ServicesActivity::class.java, AppHost.settle().javaClass)
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the first card in the profiles list whose name label equals name, and throws if none
     * matches.
     */
    private fun Activity.card(name: String): View {
        val profiles = findViewById<ViewGroup>(R.id.profiles)
        return (0 until profiles.childCount).map { profiles.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.profileName).text.toString() == name }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The profile editor is a plain Dialog, so asserting it is not an AlertDialog makes sure a
     * chooser or PIN prompt is not on top instead.
     */
    private fun editor(): Dialog = ShadowDialog.getLatestDialog().also { assertNull(it as? AlertDialog) }

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The idle before the click lets the list dialog show, and the idle after runs what the choice
     * starts.
     */
    private fun pick(index: Int) {
        idle()
        latest().listView.performItemClick(null, index, 0L)
        idle()
    }

    private fun pin(value: String) {
        idle()
        val ask = latest()
        // Depth-first walk returning the view and all of its descendants, used to reach the PIN
        // field without knowing its id.
        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        views(ask.window!!.decorView).filterIsInstance<EditText>().first().setText(value)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }
}

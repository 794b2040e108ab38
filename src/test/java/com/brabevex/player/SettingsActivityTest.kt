/*
 * Opens SettingsActivity against the stub servers and works each row through its list dialogs. It
 * checks what each choice stores in the preference objects and what the row then shows. Further
 * tests cover PIN creation for the picker, toggling, changing and removing the PIN, kids mode with
 * its content filter, the speed test, diagnostics, the update check and logout. Choices are made
 * by index in the latest AlertDialog, and PINs are typed into its first EditText. waitFor only
 * idles the looper, so emulated time does not move while background work finishes.
 */
package com.brabevex.player

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings screen against the stub servers: each row, parental PIN, kids mode and its filter, network tools, update, logout. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        PanelGuard.reset()
        assertTrue(Session.save(app, "demo", "demo2024", "http://tv.streamhost.example"))
    }

    @Test
    fun rowsShowTheAccountAndSaveEachPreference() {
        // A 200 000-byte file in the cache makes the size shown change when the cache is cleared.
        File(app.cacheDir, "old").writeBytes(ByteArray(200_000))
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val s = controller.get()
        // Account details arrive in the background; a filled expiry shows they have been
        // displayed.
        waitFor { s.b.valExpiry.text.isNotEmpty() }
        assertEquals("demo", s.b.valUser.text.toString())
        assertTrue(Regex("20\\d\\d").containsMatchIn(s.b.valExpiry.text))
        assertEquals("1", s.b.valServiceCount.text.toString())

        s.b.rowPlayerEngine.performClick(); pick(2)
        assertEquals(PlayerEngine.VLC, PlayerPreferences.engine(s))
        assertEquals("VLC", s.b.valPlayerEngine.text.toString())
        s.b.rowAspectRatio.performClick(); pick(0)
        assertEquals(PlayerAspect.FIT, PlayerPreferences.aspect(s))
        s.b.rowAutoplayNext.performClick()
        // One tap switches autoplay off, and both the stored value and the switch must agree.
        assertFalse(PlayerPreferences.autoplayNext(s) || s.b.switchAutoplayNext.isChecked)
        s.b.rowAudioLanguage.performClick(); pick(1)
        s.b.rowSubtitleLanguage.performClick(); pick(2)
        assertEquals("es" to "en", PlayerPreferences.audioLanguage(s) to PlayerPreferences.subtitleLanguage(s))
        s.b.rowLivePreview.performClick(); pick(2)
        assertEquals(LivePreviewMode.OFF, PlayerPreferences.livePreviewMode(s))
        s.b.rowTimeZone.performClick()
        // The zone is chosen by finding its position in the adapter, so the test does not depend
        // on the list order.
        pick((0 until latest().listView.adapter.count).first { latest().listView.adapter.getItem(it) == "America/Bogota" })
        assertEquals("America/Bogota", PlayerPreferences.timeZone(s))
        s.b.rowHome43.performClick()
        assertTrue(Home43Startup.enabled(s) && s.b.switchHome43.isChecked)
        s.b.tools43Timer.performClick(); pick(0)
        // Entry 0 sets a timer, so the shown value is no longer the "off" text.
        assertNotEquals(s.getString(R.string.tools43_off), s.b.tools43Value.text.toString())

        CategoryPrefs.hide(s, CategoryPrefs.LIVE, "7", "News")
        // Entry 0 checks the one hidden category and the confirm button un-hides it, which brings
        // the count to 0.
        s.b.rowHiddenCategories.performClick(); pick(0)
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(CategoryPrefs.allHidden(s).isEmpty())
        assertEquals("0", s.b.valHiddenCategories.text.toString())

        val before = s.b.valCache.text.toString()
        s.b.rowClearCache.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == s.getString(R.string.cache_cleared) }
        assertFalse(File(app.cacheDir, "old").exists())
        assertNotEquals(before, s.b.valCache.text.toString())

        s.b.rowInterfaceLanguage.performClick(); pick(0)
        // Choosing Spanish recreates the activity, so the controller's current instance is read.
        // Autoplay stays off under the new language.
        val r = controller.get()
        assertEquals("Español", r.b.valInterfaceLanguage.text.toString())
        assertEquals("Desactivado", r.b.valAutoplayNext.text.toString())

        r.b.rowServices.performClick()
        assertEquals(ServicesActivity::class.java.name, shadowOf(r).nextStartedActivity.component?.className)
        r.b.rowRefresh.performClick()
        // Refresh reopens Home with FORCE_REFRESH set.
        assertTrue(shadowOf(r).nextStartedActivity.getBooleanExtra(HomeActivity.FORCE_REFRESH, false))
    }

    @Test
    fun parentalPinIsCreatedToggledChangedResetAndAWrongOneRefused() {
        // The profile picker opens settings for a family PIN and waits for RESULT_OK.
        val forPicker = Robolectric.buildActivity(
            SettingsActivity::class.java,
            Intent(app, SettingsActivity::class.java).putExtra("createFamilyPin", true)
        ).setup().get()
        // With createFamilyPin the first PIN creates the family PIN, and the screen then finishes
        // with RESULT_OK.
        pin("1234")
        assertTrue(ParentalControl.isEnabled(app))
        assertEquals(Activity.RESULT_OK, shadowOf(forPicker).resultCode)
        assertTrue(forPicker.isFinishing)

        val s = open()
        assertEquals("On", s.b.valParentalControl.text.toString())
        // After the PIN, the menu offers 0 switch off, 1 change the PIN (the new value follows)
        // and 2 remove it.
        s.b.rowParentalControl.performClick(); pin("1234"); pick(0)
        assertFalse(ParentalControl.isEnabled(s) || s.b.switchParentalControl.isChecked)
        s.b.rowParentalControl.performClick(); pin("1234"); pick(1); pin("5678")
        s.b.rowParentalControl.performClick(); pin("5678"); pick(2)
        assertFalse(ParentalControl.hasPin(s))
        assertEquals("No PIN", s.b.valParentalControl.text.toString())

        // With no PIN, the row creates one from the first entry, so 1234 is then refused and the
        // error is set on the field.
        s.b.rowParentalControl.performClick(); pin("2468")
        s.b.rowParentalControl.performClick(); pin("1234")
        assertEquals(s.getString(R.string.parental_wrong_pin), latest().edit().error.toString())
    }

    @Test
    fun kidsModeIsSetUpEnteredFilteredAndLeftWithThePin() {
        val s = open()
        // The first tap creates the PIN. The second, after the PIN and entry 0, enters kids mode,
        // adds a kids profile and starts Home.
        s.b.rowKidsMode.performClick(); pin("1234")
        s.b.rowKidsMode.performClick(); pin("1234"); pick(0)
        assertTrue(KidsMode.isActive(app))
        assertTrue(FamilyProfiles.list(app).any { it.kids })
        assertEquals(HomeActivity::class.java.name, shadowOf(s).nextStartedActivity.component?.className)
        // Settings opened while kids mode is on finishes at once.
        assertTrue(Robolectric.buildActivity(SettingsActivity::class.java).setup().get().isFinishing)

        // Kids mode shows whitelisted categories only, minus blocked phrases and titles.
        ContentGuard.remember(
            app, MediaKind.MOVIE,
            listOf(Category("1", "Infantil"), Category("2", "Adultos +18"), Category("3", "Acción"))
        )
        val filter = ContentGuard.current(app)
        // Category 1 is allowed and so is this title. South Park and "(Subtitulada)" titles are
        // blocked even there, category 3 is not on the list, and category 2 is refused as an adult
        // one.
        assertTrue(filter.allows(MediaKind.MOVIE, "1", "Toy Story"))
        assertFalse(filter.allows(MediaKind.MOVIE, "1", "South Park: la película"))
        assertFalse(filter.allows(MediaKind.MOVIE, "1", "El lobo de Wall Street (Subtitulada) (2013)"))
        assertFalse(filter.allows(MediaKind.MOVIE, "3", "Toy Story"))
        assertFalse(filter.allows(MediaKind.MOVIE, "2", "Toy Story"))

        val picker = Robolectric.buildActivity(ProfilePickerActivity::class.java).setup().get()
        KidsMode.askExit(picker)
        // A wrong PIN keeps kids mode on; the right one leaves it and restarts Home.
        pin("0000")
        assertTrue(KidsMode.isActive(app))
        pin("1234")
        assertFalse(KidsMode.isActive(app))
        assertEquals(HomeActivity::class.java.name, shadowOf(picker).nextStartedActivity.component?.className)

        // The PIN stays while the kids profile exists.
        val s2 = open()
        // Removing the PIN while a kids profile exists keeps it and explains why in the dialog.
        s2.b.rowParentalControl.performClick(); pin("1234"); pick(2)
        assertTrue(ParentalControl.hasPin(app))
        assertTrue(latest().texts().contains(s2.getString(R.string.family_keep_pin)))
    }

    @Test
    fun speedTestAndDiagnosticsReachTheServers() {
        val s = open()
        s.b.rowSpeedTest.performClick()
        val test = latest()
        // Waits for either a result in the row or the failure text, then requires the success
        // case.
        waitFor { s.b.valSpeedTest.text.isNotEmpty() || test.texts().contains(s.getString(R.string.settings_speed_failed)) }
        assertTrue(s.b.valSpeedTest.text.endsWith("Mbps"))
        assertTrue(test.texts().contains(" ms"))

        s.b.rowDiagnostics.performClick()
        waitFor { latest() !== test }
        // Diagnostics replaces the speed-test dialog, and its text contains the loopback address
        // exactly twice.
        assertEquals(2, Regex("127\\.0\\.0\\.1").findAll(latest().texts()).count())
    }

    @Test
    fun updateCheckOffersTheNewerVersion() {
        val s = open()
        assertEquals("4.3.2", s.b.valVersion.text.toString())
        s.b.rowUpdate.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The update dialog's title names the newer version offered by the stub.
        assertTrue(latest().texts().contains(s.getString(R.string.update_title, "4.4.0")))
    }

    @Test
    fun logoutClearsTheSessionAndOpensLogin() {
        val s = open()
        s.b.rowLogout.performClick()
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("", Session.profileId)
        assertTrue(ServiceProfiles.all(s).isEmpty())
        val login = shadowOf(s).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // Login is started with FLAG_ACTIVITY_CLEAR_TASK, so no earlier screen is left under it.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(s.isFinishing)
    }

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Only idles the looper, without moving its clock, up to 1500 times with a 20 ms real sleep
     * each, about 30 s before it fails.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(1500) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Idling before the click lets the list dialog show, and idling after runs the chosen action.
     */
    private fun pick(index: Int) {
        idle()
        latest().listView.performItemClick(null, index, 0L)
        idle()
    }

    /**
     * Types into the latest dialog's first field and confirms, idling on both sides so a follow-up
     * dialog is shown before the next step.
     */
    private fun pin(value: String) {
        idle()
        latest().edit().setText(value)
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun Dialog.edit(): EditText = views(window!!.decorView).filterIsInstance<EditText>().first()

    /**
     * Joins the text of every TextView in the dialog, one per line, for substring checks.
     */
    private fun Dialog.texts(): String =
        views(window!!.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text }

    /**
     * Depth-first walk returning the view followed by all of its descendants.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}

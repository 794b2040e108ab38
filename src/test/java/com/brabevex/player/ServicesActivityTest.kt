/*
 * Drives the services screen, reached from the picker's accounts button against the stub panel.
 * Its form adds services, each row's menu handles rename, test, credentials, refresh, guide and
 * removal, and row clicks switch the active service. A PIN gates every action once one exists.
 * Background work is awaited by idling the looper in 50 ms emulated steps until a toast, status
 * text or new dialog appears. Two further tests call ServiceProfiles directly to check duplicate
 * detection, reuse of remembered ids and in-place identity replacement.
 */
package com.brabevex.player

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 14: the IPTV services screen, opened from the profile picker's accounts button, against the stub panel. */
@RunWith(RobolectricTestRunner::class)
class ServicesActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signedIn() {
        assertTrue(Session.save(app, "demo", "demo2024", "http://tv.streamhost.example"))
        // Signed in with no profile chosen, so AppHost.start opens the picker.
        Session.deactivate()
        ProfilePickerActivity.accountChanged()
        PanelGuard.reset()
    }

    @Test
    fun servicesAreAddedSwitchedRenamedRefreshedGuidedAndRemovedBehindThePin() {
        var s = accounts()
        val first = ServiceProfiles.active(app)!!
        // Each row pairs the service name with whether its active marker is shown.
        assertEquals(listOf(first.displayName to true), s.rows())
        assertEquals(first.displayName, s.text(R.id.activeService))

        // The form: Test reports the probe, Save refuses the account already listed.
        s.findViewById<View>(R.id.addService).performClick(); idle()
        val form = latest()
        form.fill(0, "demo", "wrong")
        // The neutral button tests the login and writes the result into the form's status line.
        form.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        form.status(s.getString(R.string.login_credentials_rejected))
        form.fill(0, "demo", "demo2024")
        form.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        form.status(s.getString(R.string.service_connection_ok))
        // Spinner entry 1 points at the server of the first account, so the same login there is
        // refused as a duplicate. Entry 0 adds it at portal.example as m327.
        form.fill(1, "demo", "demo2024")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        form.status(s.getString(R.string.service_duplicate))
        form.fill(0, "demo", "demo2024")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ShadowToast.showedToast(s.getString(R.string.service_saved)) }
        val added = ServiceProfiles.all(app).single { it.id != first.id }
        assertEquals("http://portal.example" to "m327", added.serverUrl to added.serviceType)
        // Saving switches to the new service and restarts Home on it.
        homeFor(added)

        // Switch back to the first one: Home restarts on it.
        s = accounts()
        assertEquals(listOf(false, true), s.rows().map { it.second })
        s.row(0).performClick()
        homeFor(first)

        // Rename, test, update the guide, then refresh (which makes it active and restarts Home).
        s = accounts()
        // Row menu entries as this test uses them: 0 rename, 1 test, 2 credentials, 3 refresh, 4
        // guide, 5 remove.
        manage(s, 1, 0)
        latest().edit().setText("Casa")
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // Renaming does not switch services: the first row stays active.
        assertEquals(listOf(true, false), s.rows().map { it.second })
        assertEquals("Casa", s.rows()[1].first)
        manage(s, 1, 1)
        waitFor { ShadowToast.getTextOfLatestToast() == s.getString(R.string.service_connection_ok) }
        manage(s, 1, 4)
        waitFor { ShadowToast.getTextOfLatestToast() == s.getString(R.string.service_guide_updated) }
        manage(s, 1, 3)
        homeFor(added)

        // With a PIN, every action waits for it; a wrong one does nothing.
        ParentalControl.setPin(app, "1234")
        s = accounts()
        s.row(0).performClick(); idle()
        // A wrong PIN leaves the active service as it was and keeps the PIN dialog open, so it is
        // dismissed by hand.
        pin("0000")
        assertEquals(added.id, ServiceProfiles.activeId(app))
        latest().dismiss()
        manage(s, 0, 5, "1234")
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf("Casa" to true), s.rows())

        // Kids mode closes the screen.
        KidsMode.lock(app, Session.profileId)
        // With kids mode locked, the next tap finishes the screen. The lock is released so the
        // rest of the test can go on.
        s.row(0).performClick()
        assertTrue(s.isFinishing)
        KidsMode.releaseLock(app)

        // New credentials of another service type are another account: saved after a confirmation, under a new id.
        s = accounts()
        manage(s, 0, 2, "1234")
        val form2 = latest()
        form2.fill(1, "demo", "demo2024")
        form2.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The credentials save shows a confirmation dialog, awaited as a change of the latest
        // dialog.
        waitFor { latest() !== form2 }
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val renewed = ServiceProfiles.all(app).single()
        assertNotEquals(added.id, renewed.id)
        // The account gets a new id and a new type, and the session follows the new id.
        assertEquals(listOf("m327_pro", "http://tv.streamhost.example", renewed.id), listOf(renewed.serviceType, renewed.serverUrl, Session.profileId))

        // Removing the last service goes to the login (the new identity has no PIN of its own).
        manage(s, 0, 5)
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java, AppHost.settle().javaClass)
        assertTrue(ServiceProfiles.all(app).isEmpty())
    }

    @Test
    fun theSameAccountOnTheSameServerIsAddedOnceAndKeepsItsIdWhenAddedAgain() {
        val first = ServiceProfiles.active(app)!!
        // The server without a scheme, surrounding spaces, a trailing slash and an uppercase
        // username still match the first account, even with another password, so add returns null.
        assertNull(ServiceProfiles.add(app, "", " tv.streamhost.example/", " DEMO ", "other"))
        val other = ServiceProfiles.add(app, "", "http://portal.example", "demo", "demo2024", "m327")!!
        // Adding a service does not change which one is active.
        assertEquals(first.id, ServiceProfiles.activeId(app))

        // Wiped profiles are remembered by login: an m327 login gets its id back on any server, an xtream one only on its own.
        ServiceProfiles.clearAll(app)
        assertEquals(other.id, ServiceProfiles.add(app, "", "http://tv.streamhost.example", "demo ", "demo2024", "m327")!!.id)
        // With no type given, the remembered id of the first account is not handed back at another
        // server.
        assertNotEquals(first.id, ServiceProfiles.add(app, "", "http://portal.example", "demo", "demo2024")!!.id)
        // A remembered id already in use is not handed out twice.
        RememberedFamily.remember(app, other.copy(serviceType = "m327_pro"))
        assertNotEquals(other.id, ServiceProfiles.add(app, "", "http://backup.example", "demo", "demo2024", "m327_pro")!!.id)
    }

    @Test
    fun anIdentityIsReplacedInPlaceOnlyUnderAFreeIdAndTheSessionFollowsIt() {
        val first = ServiceProfiles.active(app)!!
        val second = ServiceProfiles.add(app, "", "http://portal.example", "demo", "demo2024", "m327")!!
        val renamed = first.copy(id = ServiceProfiles.createStableId(), username = "otro", serviceType = "m327_pro")

        // A target id already held by another profile is refused, and a profile not in the list
        // cannot be replaced, so the list stays unchanged.
        ServiceProfiles.replaceIdentity(app, first, renamed.copy(id = second.id))
        ServiceProfiles.replaceIdentity(app, renamed, renamed.copy(id = ServiceProfiles.createStableId()))
        assertEquals(listOf(first, second), ServiceProfiles.all(app))

        ServiceProfiles.replaceIdentity(app, first, renamed)
        assertEquals(listOf(renamed, second), ServiceProfiles.all(app))
        // Under a free id the profile is replaced at its own position, and both the active id and
        // the session user follow it.
        assertEquals(renamed.id to "otro", ServiceProfiles.activeId(app) to Session.user)
    }

    /**
     * Opens the services screen the way a user does, asserting each screen on the way.
     */
    private fun accounts(): Activity {
        val picker = AppHost.start()
        assertEquals(ProfilePickerActivity::class.java, picker.javaClass)
        picker.findViewById<View>(R.id.btnAccounts).performClick()
        return AppHost.settle().also { assertEquals(ServicesActivity::class.java, it.javaClass) }
    }

    /**
     * Consumes the next intent the application started, checks it is Home, then checks that the
     * active id and the session server belong to profile. Remaining recorded starts are cleared so
     * later checks see only new ones.
     */
    private fun homeFor(profile: IptvServiceProfile) {
        val home = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        assertEquals(profile.id to profile.serverUrl, ServiceProfiles.activeId(app) to Session.server)
        shadowOf(app).clearNextStartedActivities()
    }

    /**
     * The optional PIN is entered between opening the menu and choosing item, since the menu waits
     * for it.
     */
    private fun manage(s: Activity, row: Int, item: Int, pin: String? = null) {
        s.row(row).findViewById<View>(R.id.manageService).performClick()
        pin?.let(::pin)
        idle()
        latest().listView.performItemClick(null, item, 0L)
        idle()
    }

    /**
     * Idles on each access so pending adapter changes are laid out before rows are read.
     */
    private fun Activity.list() = findViewById<RecyclerView>(R.id.services).also { idle() }

    private fun Activity.row(index: Int): View = list().getChildAt(index)

    private fun Activity.rows() = (0 until list().childCount).map { list().getChildAt(it) }
        .map { it.text(R.id.serviceName) to it.findViewById<View>(R.id.serviceStatus).isShown }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * name is the spinner position, set without animation.
     */
    private fun Dialog.fill(name: Int, user: String, pass: String) {
        findViewById<Spinner>(R.id.serviceNameSelector).setSelection(name, false)
        findViewById<EditText>(R.id.serviceUserInput).setText(user)
        findViewById<EditText>(R.id.servicePassInput).setText(pass)
    }

    private fun Dialog.status(expected: String) {
        // A timeout is swallowed, so a wrong status is reported by assertEquals with both texts,
        // not as "timed out".
        runCatching { waitFor { findViewById<TextView>(R.id.serviceFormStatus).text.toString() == expected } }
        assertEquals(expected, findViewById<TextView>(R.id.serviceFormStatus).text.toString())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Up to 1500 rounds of 50 ms emulated time plus 20 ms real sleep: about 75 s emulated and at
     * least 30 s real before it fails.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Returns the first EditText in the dialog's view tree, the only input of the rename and PIN
     * dialogs used here.
     */
    private fun Dialog.edit(): EditText = views(window!!.decorView).filterIsInstance<EditText>().first()

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun pin(value: String) {
        idle()
        latest().edit().setText(value)
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }
}

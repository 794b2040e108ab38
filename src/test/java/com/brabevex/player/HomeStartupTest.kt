/*
 * Drives the home screen under Robolectric on a landscape, TV-sized configuration, signing in
 * through Session before each test and restoring the machine's time zone after it. Activities are
 * started and settled through AppHost, and profile choice goes through chooseProfile. Work that
 * finishes on other threads is awaited with waitFor, which runs the main looper in small steps.
 * The tests cover the dashboard's weather, clock and daily backdrop, and the update offer with its
 * hash-checked download and install intent. They also cover how long a weather reading stays
 * fresh, Home43Policy's once-per-run resume grant, and reopening the last live channel on the next
 * start.
 */
package com.brabevex.player

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Home's start extras from the launcher against the stub servers: weather, clock, daily backdrop (job 4), update (job 17). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class HomeStartupTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signedIn() {
        // Cleared first, so a panel pause left by another test cannot refuse this one's requests.
        PanelGuard.reset()
        // Session.save reports success as a Boolean, so a failed save stops the test in setup.
        assertTrue(Session.save(app, "demo", "demo2024", "http://tv.streamhost.example"))
        Session.deactivate()
        // Resets the profile choice, so each test lands on the picker and chooseProfile can pick a
        // profile.
        ProfilePickerActivity.accountChanged()
    }

    @After
    fun machineZone() = TimeZone.setDefault(null)

    @Test
    fun dashboardShowsWeatherClockAndTheDailyBackdrop() {
        // The automatic zone is the device's: UTC here, whatever the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val home = home()
        // The daily backdrop is stored in this preferences file under the keys "day" and "url".
        val saved = app.getSharedPreferences("m327_daily_backdrop", Context.MODE_PRIVATE)
        // Weather arrives asynchronously, so its view stays hidden until the reading is in.
        waitFor { home.binding.homeWeather.visibility == View.VISIBLE }
        assertEquals("🌤️ 76° · Partly cloudy", home.binding.homeWeather.text.toString())
        // The navigation clock joins the weather's icon and temperature to the home clock's text,
        // with three spaces between them.
        assertEquals("🌤️ 76°   " + home.binding.homeTime.text, home.binding.navClock.text.toString())
        assertEquals("Automatic (UTC)", home.binding.homeTimeZone.text.toString())

        // One scene a day out of the trending backdrops, kept under today's date.
        waitFor { saved.contains("day") }
        // The date key uses yyyyMMdd in the default zone, which this test set to UTC, so it
        // matches the date the app wrote.
        assertEquals(SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()), saved.getString("day", ""))
        val pool = home.backdropUrls
        assertEquals(7, pool.size)
        // The scene is chosen by day of year modulo the pool size: on day 100 with 7 URLs, index
        // 100 % 7 = 2 is stored.
        assertEquals(pool[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % pool.size], saved.getString("url", ""))
        assertEquals(View.VISIBLE, home.binding.homeBackdrop.visibility)
    }

    @Test
    fun firstResumeOffersTheUpdateThatIsDownloadedVerifiedAndInstalled() {
        val home = home()
        // The update offer is shown on the first resume, after the update check has completed.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        // views flattens the dialog's view tree, so the title can be found in whichever TextView
        // the dialog uses for it.
        assertTrue(views(offer.window!!.decorView).filterIsInstance<TextView>().any { it.text == home.getString(R.string.update_title, "4.4.0") })
        // Accepting the offer starts the download; the install intent follows only once the file
        // has been verified.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var installer: Intent? = null
        // nextStartedActivity removes the intent from the queue, so it is saved inside the polling
        // lambda.
        waitFor { installer = shadowOf(app).nextStartedActivity; installer != null }
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer!!.action to installer!!.type)
        // The APK is served through a content URI rather than a file path, and the read-permission
        // flag below lets the installer open it.
        assertEquals("content://com.brabevex.player.updates/updates/novera-120.apk", installer!!.data.toString())
        assertTrue(installer!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The downloaded package lands in an updates folder in the cache directory.
        assertTrue(File(app.cacheDir, "updates/novera-120.apk").length() > 0)
    }

    @Test
    fun updateDownloadIsRefusedWhenItsHashDiffers() = runBlocking {
        // checkNotNull fails the test when the stub server offers no update.
        val offer = checkNotNull(Updater.check())
        // Only the expected hash is changed, so the bytes downloaded do not match it and download
        // returns null.
        assertNull(Updater.download(app, offer.copy(sha256 = "0".repeat(64))))
        // The rejected download leaves no file behind.
        assertFalse(File(app.cacheDir, "updates/novera-120.apk").exists())
        // Makes the runBlocking result Unit, so the test method returns void as JUnit expects.
        Unit
    }

    @Test
    fun weatherIsFetchedOnlyWhenTheStoredReadingIsOlderThan45Minutes() = runBlocking {
        // With nothing stored yet, there is no cached reading.
        assertNull(Weather.cached(app))
        val first = checkNotNull(Weather.refreshIfStale(app))
        assertEquals(first, Weather.cached(app))
        // A second call within the freshness window fetches nothing and returns null.
        assertNull(Weather.refreshIfStale(app))
        // Backdates the stored time by 46 × 60,000 = 2,760,000 ms. Commit writes synchronously, so
        // the next call sees the change.
        app.getSharedPreferences("m327_weather", Context.MODE_PRIVATE).edit()
            .putLong("updated", System.currentTimeMillis() - 46 * 60_000L).commit()
        // Past 45 minutes a fetch happens again, and the stub returns the same reading.
        assertEquals(first, Weather.refreshIfStale(app))
    }

    @Test
    fun startupResumeIsGrantedOnceToTheFirstClaimPastThePicker() {
        val picker = Home43Policy()
        // A claim that is not eligible gets NONE and leaves the grant unspent, as the next line
        // shows.
        assertEquals(Home43Policy.Action.NONE, picker.claim(eligible = false, enabled = true, interrupted = false))
        // An eligible, enabled claim for an interrupted session gets ASK and spends the
        // once-per-run grant.
        assertEquals(Home43Policy.Action.ASK, picker.claim(eligible = true, enabled = true, interrupted = true))
        // With the grant spent, the same claim now gets NONE.
        assertEquals(Home43Policy.Action.NONE, picker.claim(eligible = true, enabled = true, interrupted = true))
        // After the grant is spent, a restored live screen is not redirected.
        assertFalse(picker.redirectRestoredLive(true))

        val disabled = Home43Policy()
        // On a fresh policy the redirect is granted first, and the claims that follow then get
        // NONE.
        assertTrue(disabled.redirectRestoredLive(true))
        assertEquals(Home43Policy.Action.NONE, disabled.claim(eligible = true, enabled = false, interrupted = false))
        assertEquals(Home43Policy.Action.NONE, disabled.claim(eligible = true, enabled = true, interrupted = false))
        // A fresh policy given an uninterrupted, eligible, enabled claim opens the channel
        // directly.
        assertEquals(Home43Policy.Action.OPEN, Home43Policy().claim(eligible = true, enabled = true, interrupted = false))
    }

    @Test
    fun lastLiveChannelIsResumedAtTheNextStartWhenTheSettingIsOn() {
        // Signed in through the form, as a new user is.
        Session.clear(app)
        // With the session cleared, AppHost starts on the login form.
        val form = AppHost.start() as LoginActivity
        form.findViewById<EditText>(R.id.inputUser).setText("demo")
        form.findViewById<EditText>(R.id.inputPass).setText("demo2024")
        form.findViewById<View>(R.id.btnEnter).performClick()
        waitFor { AppHost.settle() is ProfilePickerActivity }
        val home = home()
        // Turns on the setting that resumes the last live channel at start.
        Home43Startup.toggle(home)
        home.binding.navLive.performClick()
        val live = AppHost.settle() as ChannelsActivity
        val list = live.findViewById<RecyclerView>(R.id.list)
        waitFor { list.childCount > 0 }
        list.getChildAt(0).performClick()
        // Records which stream the player was opened on, for comparison after the simulated
        // restart.
        val watched = (AppHost.settle() as PlayerActivity).intent.getStringExtra("streamId")
        AppHost.top!!.finish()
        AppHost.settle()

        // A new run: the once-per-run resume grant and the profile choice start over.
        val gate = Home43Startup::class.java.getDeclaredField("gate").apply { isAccessible = true }.get(null)
        // Sets the private claimed flag back to false through reflection, as a new process would
        // start with it unset.
        Home43Policy::class.java.getDeclaredField("claimed").apply { isAccessible = true }.setBoolean(gate, false)
        ProfilePickerActivity.accountChanged()
        // Picking the profile now goes straight to the player instead of Home.
        assertTrue(chooseProfile() is PlayerActivity)
        assertEquals(watched, AppHost.top!!.intent.getStringExtra("streamId"))
    }

    /**
     * The cast fails when the profile choice leads anywhere other than Home.
     */
    private fun home(): HomeActivity = chooseProfile() as HomeActivity

    private fun chooseProfile(): android.app.Activity {
        val picker = AppHost.start()
        val profiles = picker.findViewById<ViewGroup>(R.id.profiles)
        (0 until profiles.childCount).map { profiles.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.profileName).text.toString() == "Novera" }.performClick()
        // settle returns whichever activity ends up on top after the click.
        return AppHost.settle()
    }

    private fun waitFor(done: () -> Boolean) {
        // Each of up to 1,500 rounds advances the main looper by 50 ms and then sleeps 20 ms of
        // real time, so other threads get at least 30 s in all before the timeout.
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Depth-first, parent before children, including the root itself.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}

/*
 * Checks where a launcher start ends: on the login form when signed out, and past it when a login
 * is saved. AppHost runs the whole chain of started activities, and the first test also watches
 * the diagnostics endpoint for a new app_start report.
 */
package com.brabevex.player

import android.view.View
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

/** Job 1: the app started from the launcher, as the host starts it. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        private var reportsBefore = 0

        /** Runs before this class's Application starts, as a new process: Diag has sent nothing yet. */
        @BeforeClass @JvmStatic
        fun newProcess() {
            // Only reports added after this count belong to this class's Application.
            reportsBefore = appStartReports()
            // Reflection with isAccessible reaches the field from outside Diag.
            Diag::class.java.getDeclaredField("lastSignature").apply { isAccessible = true }.set(null, "")
        }

        private fun appStartReports(): Int = JSONArray(URL("https://diag-host.example/api/app-diag").readText())
            .let { reports -> (0 until reports.length()).count { reports.getJSONObject(it).optString("event") == "app_start" } }
    }

    @Before
    fun signedOut() = Session.deactivate()

    @Test
    fun withoutSessionTheLauncherEndsOnTheLoginFormAndReportsTheStart() {
        val screen = AppHost.start()
        assertEquals(LoginActivity::class.java, screen.javaClass)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.inputUser).visibility)
        assertTrue(RuntimeEnvironment.getApplication() is M327Application)
        // Polls up to 100 times, 100 ms apart, so a report has about 10 seconds to reach the
        // endpoint before the test fails.
        repeat(100) { if (appStartReports() > reportsBefore) return; Thread.sleep(100) }
        throw AssertionError("no app_start report since this class's Application started")
    }

    @Test
    fun withSavedSessionTheLauncherGoesPastTheLogin() {
        assertTrue(Session.save(RuntimeEnvironment.getApplication(), "demo", "demo2024", "http://tv.streamhost.example"))
        // The saved login must outlast deactivate: the launcher has to get from it alone to the
        // profile picker or Home.
        Session.deactivate()
        val screen = AppHost.start()
        assertTrue(screen.javaClass.name, screen is ProfilePickerActivity || screen is HomeActivity)
    }
}

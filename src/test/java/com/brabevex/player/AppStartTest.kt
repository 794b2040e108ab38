package com.brabevex.player

import android.view.View
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

/** Job 1: the app started from the launcher, as the host starts it. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun signedOut() = Session.deactivate()

    @Test
    fun withoutSessionTheLauncherEndsOnTheLoginFormAndReportsTheStart() {
        val screen = AppHost.start()
        assertEquals(LoginActivity::class.java, screen.javaClass)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.inputUser).visibility)
        assertTrue(RuntimeEnvironment.getApplication() is M327Application)
        val reports = JSONArray(URL("https://diag-host.example/api/app-diag").readText())
        assertTrue((0 until reports.length()).any { reports.getJSONObject(it).toString().contains("app_start") })
    }

    @Test
    fun withSavedSessionTheLauncherGoesPastTheLogin() {
        assertTrue(Session.save(RuntimeEnvironment.getApplication(), "demo", "demo2024", "http://tv.streamhost.example"))
        Session.deactivate()
        val screen = AppHost.start()
        assertTrue(screen.javaClass.name, screen is ProfilePickerActivity || screen is HomeActivity)
    }
}

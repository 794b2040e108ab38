package com.brabevex.player

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 2: the login form from the launcher against the stub panel, its outcomes and the re-auth. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signedOut() {
        Session.deactivate()
        PanelGuard.reset()
    }

    @After
    fun unblock() = PanelGuard.reset()

    @Test
    fun loginResolvesThePanelSavesTheSessionAndOpensTheProfilePickerThenReauthKeepsTheUser() {
        assertEquals(LoginActivity::class.java, AppHost.start().javaClass)
        submit("demo", "demo2024")
        assertEquals(ProfilePickerActivity::class.java, AppHost.settle().javaClass)
        // Both app-config groups are probed at once; the first to accept gives the server and its type.
        val types = mapOf("http://tv.streamhost.example" to "m327_pro", "http://portal.example" to "m327")
        assertEquals("demo", Session.user)
        assertEquals(types.getValue(Session.server), ServiceProfiles.active(app)?.serviceType)

        val form = AppHost.start(Intent(app, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_REAUTH, true))
        assertEquals("demo", form.findViewById<EditText>(R.id.inputUser).text.toString())
        assertTrue(form.findViewById<EditText>(R.id.inputPass).isFocused)
    }

    @Test
    fun eachRefusalStaysOnTheFormWithItsOwnMessage() {
        AppHost.start()
        assertEquals(R.string.login_missing, submit("demo", ""))
        assertEquals(R.string.login_credentials_rejected, submit("demo", "wrong"))
        assertEquals(R.string.login_credentials_rejected, submit("vencido", "vencido2023"))
        assertEquals(R.string.login_network_failed, submit("caido", "caido2024"))
        assertEquals(R.string.login_blocked, submit("bloqueado", "bloqueado2024"))
        // The panel stays paused: the next login is refused without asking it.
        assertEquals(R.string.login_blocked, submit("demo", "demo2024"))
        assertEquals("", Session.user)

        // A block page instead of JSON blocks too, and is reported with the DNS-over-HTTPS answer.
        PanelGuard.reset()
        val before = blockPageReports()
        assertEquals(R.string.login_blocked, submit("filtrado", "filtrado2024"))
        waitFor { blockPageReports() > before }

        // A login that goes through forgets the block.
        PanelGuard.reset()
        submit("demo", "demo2024")
        assertEquals(ProfilePickerActivity::class.java, AppHost.settle().javaClass)
        assertFalse(app.getSharedPreferences("m327_login_block", 0).contains("first_blocked_at"))
    }

    /** Types into the form, presses Enter and waits for the answer; returns the message's string id. */
    private fun submit(user: String, pass: String): Int {
        val form = AppHost.top as LoginActivity
        form.findViewById<EditText>(R.id.inputUser).setText(user)
        form.findViewById<EditText>(R.id.inputPass).setText(pass)
        form.findViewById<View>(R.id.btnEnter).performClick()
        val status = form.findViewById<TextView>(R.id.status)
        waitFor { form.isFinishing || status.text != form.getString(R.string.login_connecting) }
        val messages = listOf(R.string.login_missing, R.string.login_credentials_rejected, R.string.login_network_failed,
            R.string.login_blocked, R.string.login_blocked_persistent, R.string.login_failed)
        return messages.firstOrNull { form.getString(it) == status.text.toString() } ?: 0
    }

    private fun blockPageReports(): Int =
        Regex("login_block_page[^}]*dns_seguro=127\\.0\\.0\\.1").findAll(URL("https://diag-host.example/api/app-diag").readText()).count()

    private fun waitFor(done: () -> Boolean) {
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}

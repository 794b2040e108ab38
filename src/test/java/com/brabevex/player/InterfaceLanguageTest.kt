/*
 * Checks that the activity's strings follow the interface language stored by PlayerPreferences,
 * and that recreating the activity applies a language changed while it is open.
 */
package com.brabevex.player

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The saved interface language is what every screen shows, and a recreate picks up a change. */
@RunWith(RobolectricTestRunner::class)
class InterfaceLanguageTest {
    @Test
    fun screensFollowTheSavedLanguage() {
        val app = RuntimeEnvironment.getApplication()
        // The language is stored before the activity is built, so the first creation already uses
        // it.
        PlayerPreferences.setInterfaceLanguage(app, "es")
        Robolectric.buildActivity(LoginActivity::class.java).setup().use { screen ->
            assertEquals("Escribe tu usuario y tu contraseña.", screen.get().getString(R.string.login_missing))
            PlayerPreferences.setInterfaceLanguage(app, "en")
            // The change to English takes effect only once the activity is recreated.
            screen.recreate()
            assertEquals("Enter your username and password.", screen.get().getString(R.string.login_missing))
        }
    }
}
